/*
 * Keeps a queue of pending sync mutations in the pending_sync_mutations table and implements
 * PendingSyncMutationDao on top of a RoomDatabase. One insert adapter, built once in init, maps
 * each entity's nine fields onto an INSERT OR REPLACE. getOldest reads rows back field by field in
 * creation order. Each call runs through performSuspending, either as a read-only read or as a
 * write inside a transaction. popBatch wraps the interface's own default body in a single
 * transaction.
 */
package com.fast.voicevpn.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.fast.voicevpn.db.entity.PendingSyncMutation
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class PendingSyncMutationDao_Impl(
  __db: RoomDatabase,
) : PendingSyncMutationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingSyncMutation: EntityInsertAdapter<PendingSyncMutation>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingSyncMutation = object : EntityInsertAdapter<PendingSyncMutation>() {
      // nullif turns a bound id of 0 into NULL, so SQLite assigns a fresh rowid: an entity with id
      // 0 becomes a new row. An entity with id 7 replaces any existing row 7, because OR REPLACE
      // deletes the conflicting row before inserting.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `pending_sync_mutations` (`id`,`table_name`,`local_ref`,`remote_id`,`operation`,`payload_json`,`created_at`,`last_attempt_at`,`attempt_count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Bind indexes 1 to 9 must follow the column order in createQuery. Each nullable field binds
      // SQL NULL when it is null.
      protected override fun bind(statement: SQLiteStatement, entity: PendingSyncMutation) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.tableName)
        val _tmpLocalRef: String? = entity.localRef
        if (_tmpLocalRef == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLocalRef)
        }
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpRemoteId)
        }
        statement.bindText(5, entity.operation)
        val _tmpPayloadJson: String? = entity.payloadJson
        if (_tmpPayloadJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPayloadJson)
        }
        statement.bindLong(7, entity.createdAt)
        val _tmpLastAttemptAt: Long? = entity.lastAttemptAt
        if (_tmpLastAttemptAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpLastAttemptAt)
        }
        // attemptCount is an Int widened to Long for binding; getOldest narrows it back with
        // toInt.
        statement.bindLong(9, entity.attemptCount.toLong())
      }
    }
  }

  /**
   * Returns the rowid of the inserted or replacing row, which is the id SQLite assigned when the
   * entity's id was 0.
   */
  public override suspend fun insert(mutation: PendingSyncMutation): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingSyncMutation.insertAndReturnId(_connection, mutation)
  }

  /**
   * Rows come back oldest created_at first, and ties keep no defined order. A limit of 0 returns
   * an empty list, while SQLite treats a negative LIMIT as no upper bound.
   */
  public override suspend fun getOldest(limit: Int): List<PendingSyncMutation> {
    val _sql: String = """
        |
        |        SELECT * FROM pending_sync_mutations 
        |        ORDER BY created_at ASC 
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are resolved once before the loop, and this throws if the result set
        // lacks a named column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTableName: Int = getColumnIndexOrThrow(_stmt, "table_name")
        val _columnIndexOfLocalRef: Int = getColumnIndexOrThrow(_stmt, "local_ref")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "last_attempt_at")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _result: MutableList<PendingSyncMutation> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: PendingSyncMutation
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTableName: String
          _tmpTableName = _stmt.getText(_columnIndexOfTableName)
          val _tmpLocalRef: String?
          if (_stmt.isNull(_columnIndexOfLocalRef)) {
            _tmpLocalRef = null
          } else {
            _tmpLocalRef = _stmt.getText(_columnIndexOfLocalRef)
          }
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpOperation: String
          _tmpOperation = _stmt.getText(_columnIndexOfOperation)
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastAttemptAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
            _tmpLastAttemptAt = null
          } else {
            _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          _item = PendingSyncMutation(_tmpId,_tmpTableName,_tmpLocalRef,_tmpRemoteId,_tmpOperation,_tmpPayloadJson,_tmpCreatedAt,_tmpLastAttemptAt,_tmpAttemptCount)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or row mapping throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM pending_sync_mutations WHERE id = ?"
    // Deleting an id that has no row changes nothing and raises no error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The increment happens inside SQL, so no read-modify-write round trip is needed. For example, a
   * row with attempt_count 2 becomes 3, and last_attempt_at is set to attemptAt. An unknown id
   * updates nothing.
   */
  public override suspend fun markAttempt(id: Long, attemptAt: Long) {
    val _sql: String = """
        |
        |        UPDATE pending_sync_mutations
        |        SET last_attempt_at = ?, attempt_count = attempt_count + 1
        |        WHERE id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // attemptAt fills the first placeholder and id the second, matching their order in the SET
        // and WHERE clauses.
        _stmt.bindLong(_argIndex, attemptAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the interface's default popBatch inside one suspending transaction, so every database
   * call it makes commits or rolls back together.
   */
  public override suspend fun popBatch(limit: Int): List<PendingSyncMutation> = performInTransactionSuspending(__db) {
    super@PendingSyncMutationDao_Impl.popBatch(limit)
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a Long, Int or String without
     * any converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
