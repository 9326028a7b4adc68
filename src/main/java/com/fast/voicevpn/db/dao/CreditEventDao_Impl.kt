/*
 * Stores and reads CreditEvent rows in the credit_events table through a Room RoomDatabase. An
 * insert adapter built once in init binds all twelve columns of an entity, and insertInternal uses
 * it. Each overridden credit operation runs the superclass logic inside one database transaction,
 * so the reads and inserts that logic makes commit or roll back as a unit. The read methods
 * prepare a statement, map columns to CreditEvent by name, and close the statement in a finally
 * block. The latest balance is available both as a one-shot suspend read and as a Flow that runs
 * the query again whenever credit_events changes.
 */
package com.fast.voicevpn.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.fast.voicevpn.db.entity.CreditEvent

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Suppresses warnings that come from the underscore-prefixed local names and the unchecked casts
 * used throughout the class.
 */
@Suppress("ANNOTATION_WILDCARD_ARGUMENTS", "UNCHECKED_CAST", "LocalVariableName")
public class CreditEventDao_Impl(
  __db: RoomDatabase,
) : CreditEventDao() {
  /**
   * Database handle shared by every method here. Each query and transaction gets its connection
   * from it rather than holding one open.
   */
  private val __db: RoomDatabase

  /**
   * Created once in init and reused on every insert, so the INSERT text and the binding logic are
   * not rebuilt per call.
   */
  private val __insertAdapterOfCreditEvent: EntityInsertAdapter<CreditEvent>
  init {
    this.__db = __db
    // The binding positions in bind must match the column order in createQuery one for one.
    // Adding, removing or reordering a column means changing both together.
    this.__insertAdapterOfCreditEvent = object : EntityInsertAdapter<CreditEvent>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks a fresh row id. For example, a
      // new CreditEvent with id 0 gets a database-assigned id, while one with id 7 is written as
      // 7. OR ABORT makes a conflicting row fail the statement with a constraint error instead of
      // replacing the existing row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `credit_events` (`id`,`timestamp`,`delta`,`balance_after`,`category`,`kind`,`origin`,`dedup_key`,`payload_json`,`ps_remote_id`,`ps_updated_at`,`ps_is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // SQLite parameters are 1-based. Index 1 is id and index 12 is ps_is_deleted, in the same
      // order as the column list above.
      protected override fun bind(statement: SQLiteStatement, entity: CreditEvent) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        // delta and balanceAfter are Ints, widened to Long because SQLite binds integers only as
        // 64-bit values. Negative deltas keep their sign.
        statement.bindLong(3, entity.delta.toLong())
        statement.bindLong(4, entity.balanceAfter.toLong())
        statement.bindText(5, entity.category)
        statement.bindText(6, entity.kind)
        statement.bindText(7, entity.origin)
        // Each nullable field is copied to a local first so it can be null-checked and then bound.
        // A null value must be bound with bindNull, because bindText and bindLong take non-null
        // values.
        val _tmpDedupKey: String? = entity.dedupKey
        if (_tmpDedupKey == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpDedupKey)
        }
        val _tmpPayloadJson: String? = entity.payloadJson
        if (_tmpPayloadJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPayloadJson)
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
        // SQLite has no boolean type, so psIsDeleted is stored as 1 for true and 0 for false. The
        // readers below treat any nonzero value as true.
        val _tmp: Int = if (entity.psIsDeleted) 1 else 0
        statement.bindLong(12, _tmp.toLong())
      }
    }
  }

  /**
   * Runs the insert with the read-only flag false and the transaction flag true. It returns the
   * row id SQLite assigned, which is the new id when entity.id was 0.
   */
  protected override suspend fun insertInternal(creditEvent: CreditEvent): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCreditEvent.insertAndReturnId(_connection, creditEvent)
    _result
  }

  /**
   * Every wrapper below has the same shape. It calls the superclass body inside
   * performInTransactionSuspending, so if that body throws, all its writes are rolled back and the
   * exception reaches the caller.
   */
  protected override suspend fun applyDelta(
    delta: Int,
    category: String,
    kind: String,
    origin: String,
    dedupKey: String?,
    payloadJson: String?,
  ): CreditEvent = performInTransactionSuspending(__db) {
    // super@CreditEventDao_Impl selects the parent class's implementation. Calling applyDelta
    // without it would re-enter this override and open a nested transaction on every call.
    super@CreditEventDao_Impl.applyDelta(delta, category, kind, origin, dedupKey, payloadJson)
  }

  /**
   * The superclass result is passed through unchanged. The transaction only sets the boundary
   * around whatever reads and inserts that logic performs.
   */
  public override suspend fun onConnectionInitiated(
    origin: String,
    sessionId: Long?,
    networkType: String?,
    freeRestore: Boolean,
  ): Pair<CreditEvent, Long> = performInTransactionSuspending(__db) {
    super@CreditEventDao_Impl.onConnectionInitiated(origin, sessionId, networkType,
        freeRestore)
  }

  /**
   * A null result from the superclass is returned as is. The transaction still commits if nothing
   * was written.
   */
  public override suspend fun onVpnHeartbeat(sessionId: String, origin: String): CreditEvent? = performInTransactionSuspending(__db) {
    super@CreditEventDao_Impl.onVpnHeartbeat(sessionId, origin)
  }

  public override suspend fun onGameQuizOpened(origin: String): Pair<CreditEvent, Int> = performInTransactionSuspending(__db) {
    super@CreditEventDao_Impl.onGameQuizOpened(origin)
  }

  /**
   * source is nullable and is passed on unchanged. How it is handled is up to the superclass
   * logic.
   */
  public override suspend fun onAdWatched(
    level: Int,
    source: String?,
    origin: String,
  ): Pair<CreditEvent, Int> = performInTransactionSuspending(__db) {
    super@CreditEventDao_Impl.onAdWatched(level, source, origin)
  }

  public override suspend fun onIapPurchase(
    credits: Int,
    purchaseId: String,
    origin: String,
  ): Pair<CreditEvent, Int> = performInTransactionSuspending(__db) {
    super@CreditEventDao_Impl.onIapPurchase(credits, purchaseId, origin)
  }

  /**
   * Returns every event, newest timestamp first, as a fully built list. An empty table gives an
   * empty list, not null.
   */
  public override suspend fun getAll(): List<CreditEvent> {
    val _sql: String = "SELECT * FROM credit_events ORDER BY timestamp DESC"
    // The read-only flag is true and the transaction flag is false, so this runs as a plain read
    // without holding a write transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement even when column lookup or row mapping throws, so a
      // failed read does not leak the prepared statement.
      try {
        // Columns are found by name, not position, so the column order that SELECT * returns does
        // not matter. If a column is missing, getColumnIndexOrThrow throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDelta: Int = getColumnIndexOrThrow(_stmt, "delta")
        val _columnIndexOfBalanceAfter: Int = getColumnIndexOrThrow(_stmt, "balance_after")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDedupKey: Int = getColumnIndexOrThrow(_stmt, "dedup_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        // Rows are added in the order the cursor returns them, so the list keeps the timestamp
        // DESC order from the query.
        val _result: MutableList<CreditEvent> = mutableListOf()
        // step returns true while a row is available and false after the last one. An empty result
        // never enters the loop.
        while (_stmt.step()) {
          val _item: CreditEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDelta: Int
          // Integers are read as Long and narrowed with toInt, which keeps only the low 32 bits. A
          // stored value within Int range, such as -50, comes back unchanged.
          _tmpDelta = _stmt.getLong(_columnIndexOfDelta).toInt()
          val _tmpBalanceAfter: Int
          _tmpBalanceAfter = _stmt.getLong(_columnIndexOfBalanceAfter).toInt()
          val _tmpCategory: String
          // category, kind and origin are read with getText without a null check, so these columns
          // are assumed to hold non-null text.
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          // Nullable columns are checked with isNull before reading, so a SQL NULL becomes Kotlin
          // null rather than an empty string or 0.
          val _tmpDedupKey: String?
          if (_stmt.isNull(_columnIndexOfDedupKey)) {
            _tmpDedupKey = null
          } else {
            _tmpDedupKey = _stmt.getText(_columnIndexOfDedupKey)
          }
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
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
          // Reverses the 1/0 encoding from bind. 0 gives false, and 1 or any other nonzero value
          // gives true.
          _tmpPsIsDeleted = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt() != 0
          // The arguments are positional and must follow the CreditEvent constructor's parameter
          // order, which is the same order the insert adapter binds.
          _item = CreditEvent(_tmpId,_tmpTimestamp,_tmpDelta,_tmpBalanceAfter,_tmpCategory,_tmpKind,_tmpOrigin,_tmpDedupKey,_tmpPayloadJson,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the single newest event, or null when the table has no rows. The mapping is the same
   * as in getAll.
   */
  public override suspend fun getLastEvent(): CreditEvent? {
    // Rows are sorted by timestamp alone. If two rows share the newest timestamp, the query does
    // not decide which of them LIMIT 1 returns.
    val _sql: String = "SELECT * FROM credit_events ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDelta: Int = getColumnIndexOrThrow(_stmt, "delta")
        val _columnIndexOfBalanceAfter: Int = getColumnIndexOrThrow(_stmt, "balance_after")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDedupKey: Int = getColumnIndexOrThrow(_stmt, "dedup_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: CreditEvent?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDelta: Int
          _tmpDelta = _stmt.getLong(_columnIndexOfDelta).toInt()
          val _tmpBalanceAfter: Int
          _tmpBalanceAfter = _stmt.getLong(_columnIndexOfBalanceAfter).toInt()
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDedupKey: String?
          if (_stmt.isNull(_columnIndexOfDedupKey)) {
            _tmpDedupKey = null
          } else {
            _tmpDedupKey = _stmt.getText(_columnIndexOfDedupKey)
          }
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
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
          _tmpPsIsDeleted = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt() != 0
          _result = CreditEvent(_tmpId,_tmpTimestamp,_tmpDelta,_tmpBalanceAfter,_tmpCategory,_tmpKind,_tmpOrigin,_tmpDedupKey,_tmpPayloadJson,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same single-row mapping as getLastEvent, filtered to rows whose kind equals the argument. It
   * returns null when no row has that kind.
   */
  protected override suspend fun getLastEventByKind(kind: String): CreditEvent? {
    val _sql: String = "SELECT * FROM credit_events WHERE kind = ? ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The argument is bound as a parameter rather than placed in the SQL text, so any
        // characters in kind are matched literally.
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDelta: Int = getColumnIndexOrThrow(_stmt, "delta")
        val _columnIndexOfBalanceAfter: Int = getColumnIndexOrThrow(_stmt, "balance_after")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDedupKey: Int = getColumnIndexOrThrow(_stmt, "dedup_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: CreditEvent?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDelta: Int
          _tmpDelta = _stmt.getLong(_columnIndexOfDelta).toInt()
          val _tmpBalanceAfter: Int
          _tmpBalanceAfter = _stmt.getLong(_columnIndexOfBalanceAfter).toInt()
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDedupKey: String?
          if (_stmt.isNull(_columnIndexOfDedupKey)) {
            _tmpDedupKey = null
          } else {
            _tmpDedupKey = _stmt.getText(_columnIndexOfDedupKey)
          }
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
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
          _tmpPsIsDeleted = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt() != 0
          _result = CreditEvent(_tmpId,_tmpTimestamp,_tmpDelta,_tmpBalanceAfter,_tmpCategory,_tmpKind,_tmpOrigin,_tmpDedupKey,_tmpPayloadJson,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the newest event that matches both kind and dedupKey. A null result means no such event
   * exists yet.
   */
  protected override suspend fun getLastEventByKindAndDedup(kind: String, dedupKey: String): CreditEvent? {
    // trimMargin strips everything up to each leading | so the multi-line SQL becomes a plain
    // statement. The trailing spaces and blank line have no effect on the query.
    val _sql: String = """
        |SELECT * FROM credit_events 
        |        WHERE kind = ? AND dedup_key = ? 
        |        ORDER BY timestamp DESC 
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // kind is bound to the first ? and dedupKey to the second, in the order they appear in the
        // WHERE clause.
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        // dedupKey is a non-null String here, so rows whose dedup_key is NULL can never match. In
        // SQL, NULL = ? is never true.
        _stmt.bindText(_argIndex, dedupKey)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfDelta: Int = getColumnIndexOrThrow(_stmt, "delta")
        val _columnIndexOfBalanceAfter: Int = getColumnIndexOrThrow(_stmt, "balance_after")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDedupKey: Int = getColumnIndexOrThrow(_stmt, "dedup_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: CreditEvent?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpDelta: Int
          _tmpDelta = _stmt.getLong(_columnIndexOfDelta).toInt()
          val _tmpBalanceAfter: Int
          _tmpBalanceAfter = _stmt.getLong(_columnIndexOfBalanceAfter).toInt()
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDedupKey: String?
          if (_stmt.isNull(_columnIndexOfDedupKey)) {
            _tmpDedupKey = null
          } else {
            _tmpDedupKey = _stmt.getText(_columnIndexOfDedupKey)
          }
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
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
          _tmpPsIsDeleted = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt() != 0
          _result = CreditEvent(_tmpId,_tmpTimestamp,_tmpDelta,_tmpBalanceAfter,_tmpCategory,_tmpKind,_tmpOrigin,_tmpDedupKey,_tmpPayloadJson,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow instead of a suspend value. Collecting it runs the query once and then again
   * each time Room reports a change to credit_events.
   */
  public override fun observeLatestBalance(): Flow<Int?> {
    val _sql: String = "SELECT balance_after FROM credit_events ORDER BY timestamp DESC LIMIT 1"
    // The table array names what the Flow watches. Writes to any other table do not trigger a new
    // emission. The false flag means the query does not run inside a transaction.
    return createFlow(__db, false, arrayOf("credit_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          // An empty table emits null, which callers must tell apart from a real balance of 0.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeLatestBalance with the same query and null rules. It reads once and
   * does not follow later changes.
   */
  protected override suspend fun getLatestBalance(): Int? {
    val _sql: String = "SELECT balance_after FROM credit_events ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * An empty list means this DAO relies on no custom type converters, because every field maps
     * directly to a SQLite integer or text value.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
