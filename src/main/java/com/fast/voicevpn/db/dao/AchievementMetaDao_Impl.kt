/*
 * Implements AchievementMetaDao on Room's SQLite statement API. Inserts go through an adapter that
 * binds each field to a numbered placeholder, mapping null to SQL NULL and the Boolean to 0 or 1;
 * getAll prepares the SELECT, finds column positions by name once, then steps through rows and
 * rebuilds each entity with the reverse mapping. Both paths run inside performSuspending, which
 * supplies the connection.
 */
package com.fast.voicevpn.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.fast.voicevpn.db.entity.AchievementMeta
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AchievementMetaDao_Impl(
  __db: RoomDatabase,
) : AchievementMetaDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Column order in the INSERT fixes the placeholder indexes used by bind; OR ABORT makes a row
   * that breaks a uniqueness constraint fail the call and write nothing.
   */
  private val __insertAdapterOfAchievementMeta: EntityInsertAdapter<AchievementMeta> = object : EntityInsertAdapter<AchievementMeta>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `achievements_meta` (`id`,`extra_json`,`ps_remote_id`,`ps_updated_at`,`ps_is_deleted`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AchievementMeta) {
      statement.bindText(1, entity.id)
      val _tmpExtraJson: String? = entity.extraJson
      if (_tmpExtraJson == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpExtraJson)
      }
      val _tmpPsRemoteId: String? = entity.psRemoteId
      if (_tmpPsRemoteId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpPsRemoteId)
      }
      val _tmpPsUpdatedAt: Long? = entity.psUpdatedAt
      if (_tmpPsUpdatedAt == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpPsUpdatedAt)
      }
      // Stored as an integer: true binds 1, false binds 0.
      val _tmp: Int = if (entity.psIsDeleted) 1 else 0
      statement.bindLong(5, _tmp.toLong())
    }
  }

  /**
   * Runs on a writable connection inside a transaction and returns the new rowid from
   * insertAndReturnId.
   */
  public override suspend fun insert(achievementMeta: AchievementMeta): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAchievementMeta.insertAndReturnId(_connection, achievementMeta)
  }

  public override suspend fun getAll(): List<AchievementMeta> {
    val _sql: String = "SELECT * FROM achievements_meta"
    // Read-only connection with no transaction; an empty table gives an empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Lookup by name makes table column order irrelevant, but a missing column throws before
        // any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfExtraJson: Int = getColumnIndexOrThrow(_stmt, "extra_json")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: MutableList<AchievementMeta> = mutableListOf()
        while (_stmt.step()) {
          val _item: AchievementMeta
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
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
          _tmp = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt()
          // Any nonzero value reads as true, so a stored 2 becomes true, in line with the 1
          // written for true.
          _tmpPsIsDeleted = _tmp != 0
          _item = AchievementMeta(_tmpId,_tmpExtraJson,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally releases the statement even when a column lookup or row read throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every field maps straight to a text or integer column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
