/*
 * Implements the action DAO on a Room database. An insert adapter, built once in init, turns each
 * Action into the parameters of a prepared INSERT. insert runs that adapter on a writable
 * connection inside a transaction. getAll prepares its SELECT on a read-only connection, resolves
 * each column index once, then maps rows to Action objects in query order, newest timestamp first.
 */
package com.fast.voicevpn.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.fast.voicevpn.db.entity.Action

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class ActionsAndStatsDao_Impl(
  __db: RoomDatabase,
) : ActionsAndStatsDao {
  private val __db: RoomDatabase

  /**
   * Reused by every insert; it holds both the SQL and the field-to-parameter binding.
   */
  private val __insertAdapterOfAction: EntityInsertAdapter<Action>
  init {
    this.__db = __db
    this.__insertAdapterOfAction = object : EntityInsertAdapter<Action>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid; any other id is
      // stored as given, and OR ABORT makes a duplicate id fail the insert.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `actions` (`id`,`timestamp`,`type`,`extra_json`,`ps_remote_id`,`ps_updated_at`,`ps_is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Parameter indexes 1 to 7 must follow the column list in createQuery; reordering either
      // side stores fields in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: Action) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        statement.bindText(3, entity.type)
        val _tmpExtraJson: String? = entity.extraJson
        if (_tmpExtraJson == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpExtraJson)
        }
        val _tmpPsRemoteId: String? = entity.psRemoteId
        if (_tmpPsRemoteId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPsRemoteId)
        }
        val _tmpPsUpdatedAt: Long? = entity.psUpdatedAt
        if (_tmpPsUpdatedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpPsUpdatedAt)
        }
        // Booleans are stored as 1 or 0.
        val _tmp: Int = if (entity.psIsDeleted) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction, and the result is the rowid of
   * the inserted row.
   */
  public override suspend fun insert(action: Action): Long = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfAction.insertAndReturnId(_connection, action)
  }

  public override suspend fun getAll(): List<Action> {
    val _sql: String = "SELECT * FROM actions ORDER BY timestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each lookup throws if the column is absent from the result, so a schema mismatch fails
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExtraJson: Int = getColumnIndexOrThrow(_stmt, "extra_json")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: MutableList<Action> = mutableListOf()
        // step returns false once rows run out, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: Action
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpExtraJson: String?
          if (_stmt.isNull(_columnIndexOfExtraJson)) {
            _tmpExtraJson = null
          } else {
            _tmpExtraJson = _stmt.getText(_columnIndexOfExtraJson)
          }
          val _tmpPsRemoteId: String?
          if (_stmt.isNull(_columnIndexOfPsRemoteId)) {
            _tmpPsRemoteId = null
          } else {
            _tmpPsRemoteId = _stmt.getText(_columnIndexOfPsRemoteId)
          }
          val _tmpPsUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfPsUpdatedAt)) {
            _tmpPsUpdatedAt = null
          } else {
            _tmpPsUpdatedAt = _stmt.getLong(_columnIndexOfPsUpdatedAt)
          }
          val _tmpPsIsDeleted: Boolean
          val _tmp: Int
          // Any nonzero stored value reads back as true, e.g. 2 becomes true.
          _tmp = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt()
          _tmpPsIsDeleted = _tmp != 0
          _item =
              Action(_tmpId,_tmpTimestamp,_tmpType,_tmpExtraJson,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement even when a lookup or row mapping throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every Action field maps to a SQLite type without a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
