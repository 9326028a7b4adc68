/*
 * Stores and loads Session records in the sessions table through one shared RoomDatabase. Writes
 * go through an insert adapter or a hand-bound UPDATE, and reads map each result row back into a
 * Session. startSession and endSession wrap the base class logic in one transaction, so any
 * insertInternal, getByIdInternal or updateEndInternal calls made from that logic commit or roll
 * back together. Every statement runs inside performSuspending or performInTransactionSuspending,
 * which borrow a connection from the database for the length of the block.
 */
package com.fast.voicevpn.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.fast.voicevpn.db.entity.Session
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao() {
  /**
   * Database handle that every query and transaction in this class runs against; it is set once in
   * init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the INSERT for one Session; insertInternal is its only user.
   */
  private val __insertAdapterOfSession: EntityInsertAdapter<Session>
  init {
    this.__db = __db
    this.__insertAdapterOfSession = object : EntityInsertAdapter<Session>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks the next row id itself (for
      // example, id 0 when the largest id is 4 usually gives 5). A nonzero id is stored as given,
      // and OR ABORT makes a duplicate id fail with a constraint error instead of replacing the
      // row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `sessions` (`id`,`server_name`,`started_at`,`ended_at`,`bytes_up`,`bytes_down`,`disconnect_reason`,`error_code`,`extra_json`,`ps_remote_id`,`ps_updated_at`,`ps_is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Binding indexes 1 to 12 must follow the column order in createQuery; moving a column there
      // without moving its bind here writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: Session) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.serverName)
        statement.bindLong(3, entity.startedAt)
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpEndedAt)
        }
        statement.bindLong(5, entity.bytesUp)
        statement.bindLong(6, entity.bytesDown)
        val _tmpDisconnectReason: String? = entity.disconnectReason
        if (_tmpDisconnectReason == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpDisconnectReason)
        }
        val _tmpErrorCode: String? = entity.errorCode
        if (_tmpErrorCode == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpErrorCode)
        }
        val _tmpExtraJson: String? = entity.extraJson
        if (_tmpExtraJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpExtraJson)
        }
        val _tmpPsRemoteId: String? = entity.psRemoteId
        if (_tmpPsRemoteId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPsRemoteId)
        }
        val _tmpPsUpdatedAt: Long? = entity.psUpdatedAt
        if (_tmpPsUpdatedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpPsUpdatedAt)
        }
        // The Boolean is stored as the integer 1 or 0, which the readers below turn back by
        // testing for nonzero.
        val _tmp: Int = if (entity.psIsDeleted) 1 else 0
        statement.bindLong(12, _tmp.toLong())
      }
    }
  }

  /**
   * The write runs with read-only set to false inside a transaction. It returns the row id SQLite
   * assigned, or the given id when it was nonzero.
   */
  protected override suspend fun insertInternal(session: Session): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSession.insertAndReturnId(_connection, session)
    _result
  }

  // Runs the base implementation inside a single transaction
  public override suspend fun startSession(initialCredits: Int, networkType: String?): Session = performInTransactionSuspending(__db) {
    // Because the block already holds a transaction, base-class DAO calls nested inside it join
    // that transaction rather than committing on their own.
    super@SessionDao_Impl.startSession(initialCredits, networkType)
  }

  // Runs the base implementation inside a single transaction
  public override suspend fun endSession(
    sessionId: Long,
    bytesUp: Long,
    bytesDown: Long,
    disconnectReason: String?,
    errorCode: String?,
    extraJson: String?,
  ): Session? = performInTransactionSuspending(__db) {
    // Any exception thrown by the base logic rolls back every write it made here, so a
    // half-finished session end is never committed.
    super@SessionDao_Impl.endSession(sessionId, bytesUp, bytesDown, disconnectReason, errorCode, extraJson)
  }

  /**
   * Returns the single row with this id, or null when none exists. Reads run read-only and outside
   * a transaction.
   */
  protected override suspend fun getByIdInternal(id: Long): Session? {
    // Because id is the primary key, LIMIT 1 only stops the scan early and never drops a match.
    val _sql: String = "SELECT * FROM sessions WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Column positions are looked up by name after the statement is prepared, so a table
        // missing any of these columns throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerName: Int = getColumnIndexOrThrow(_stmt, "server_name")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
        val _columnIndexOfBytesUp: Int = getColumnIndexOrThrow(_stmt, "bytes_up")
        val _columnIndexOfBytesDown: Int = getColumnIndexOrThrow(_stmt, "bytes_down")
        val _columnIndexOfDisconnectReason: Int = getColumnIndexOrThrow(_stmt, "disconnect_reason")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "error_code")
        val _columnIndexOfExtraJson: Int = getColumnIndexOrThrow(_stmt, "extra_json")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: Session?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpServerName: String
          _tmpServerName = _stmt.getText(_columnIndexOfServerName)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpBytesUp: Long
          _tmpBytesUp = _stmt.getLong(_columnIndexOfBytesUp)
          val _tmpBytesDown: Long
          _tmpBytesDown = _stmt.getLong(_columnIndexOfBytesDown)
          val _tmpDisconnectReason: String?
          if (_stmt.isNull(_columnIndexOfDisconnectReason)) {
            _tmpDisconnectReason = null
          } else {
            _tmpDisconnectReason = _stmt.getText(_columnIndexOfDisconnectReason)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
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
          // Any nonzero stored value reads as true, so 1 and 2 both give true and only 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt()
          _tmpPsIsDeleted = _tmp != 0
          _result = Session(_tmpId,_tmpServerName,_tmpStartedAt,_tmpEndedAt,_tmpBytesUp,_tmpBytesDown,_tmpDisconnectReason,_tmpErrorCode,_tmpExtraJson,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally frees the prepared statement even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Lists every session, newest started_at first, including rows with ps_is_deleted set. An empty
   * table yields an empty list, not null.
   */
  public override suspend fun getAll(): List<Session> {
    // Rows with equal started_at values come back in no defined order relative to each other.
    val _sql: String = "SELECT * FROM sessions ORDER BY started_at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerName: Int = getColumnIndexOrThrow(_stmt, "server_name")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
        val _columnIndexOfBytesUp: Int = getColumnIndexOrThrow(_stmt, "bytes_up")
        val _columnIndexOfBytesDown: Int = getColumnIndexOrThrow(_stmt, "bytes_down")
        val _columnIndexOfDisconnectReason: Int = getColumnIndexOrThrow(_stmt, "disconnect_reason")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "error_code")
        val _columnIndexOfExtraJson: Int = getColumnIndexOrThrow(_stmt, "extra_json")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: MutableList<Session> = mutableListOf()
        // Each step moves to the next row until false, building one Session per row with the same
        // nullable handling as getByIdInternal.
        while (_stmt.step()) {
          val _item: Session
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpServerName: String
          _tmpServerName = _stmt.getText(_columnIndexOfServerName)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpBytesUp: Long
          _tmpBytesUp = _stmt.getLong(_columnIndexOfBytesUp)
          val _tmpBytesDown: Long
          _tmpBytesDown = _stmt.getLong(_columnIndexOfBytesDown)
          val _tmpDisconnectReason: String?
          if (_stmt.isNull(_columnIndexOfDisconnectReason)) {
            _tmpDisconnectReason = null
          } else {
            _tmpDisconnectReason = _stmt.getText(_columnIndexOfDisconnectReason)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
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
          _tmpPsIsDeleted = _tmp != 0
          _item = Session(_tmpId,_tmpServerName,_tmpStartedAt,_tmpEndedAt,_tmpBytesUp,_tmpBytesDown,_tmpDisconnectReason,_tmpErrorCode,_tmpExtraJson,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the end time, byte counts and end reasons onto an existing row. Nothing is returned, so
   * an unknown sessionId updates no rows and raises no error.
   */
  protected override suspend fun updateEndInternal(
    sessionId: Long,
    endedAt: Long,
    bytesUp: Long,
    bytesDown: Long,
    disconnectReason: String?,
    errorCode: String?,
    extraJson: String?,
  ) {
    // COALESCE keeps the stored extra_json when null is passed, while disconnect_reason and
    // error_code are overwritten even with null. For example, ending with extraJson null and
    // errorCode null keeps the old JSON but clears any earlier error code. trimMargin strips the
    // leading pipes, leaving plain SQL.
    val _sql: String = """
        |
        |        UPDATE sessions SET 
        |            ended_at = ?,
        |            bytes_up = ?,
        |            bytes_down = ?,
        |            disconnect_reason = ?,
        |            error_code = ?,
        |            extra_json = COALESCE(?, extra_json)
        |        WHERE id = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered in their order in the SQL, so sessionId binds last at 7 for
        // the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, endedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, bytesUp)
        _argIndex = 3
        _stmt.bindLong(_argIndex, bytesDown)
        _argIndex = 4
        if (disconnectReason == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, disconnectReason)
        }
        _argIndex = 5
        if (errorCode == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, errorCode)
        }
        _argIndex = 6
        // A null here reaches COALESCE as SQL NULL, which is what makes the existing extra_json
        // survive.
        if (extraJson == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, extraJson)
        }
        _argIndex = 7
        _stmt.bindLong(_argIndex, sessionId)
        // A single step runs the UPDATE. No row comes back, so the result of step is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the converter classes this DAO needs. The list is empty because every column maps
   * straight to a Long, a String or a 0/1 integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
