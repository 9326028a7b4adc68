/*
 * Implements the feedback DAO on a Room database. insert runs a prebuilt INSERT OR REPLACE adapter
 * on a writable connection inside a transaction and returns the row id. getDraftByKind binds the
 * kind, resolves all ten column indexes and steps at most once. It maps the first matching
 * unsubmitted row to a BugsAndFeedbacks, or returns null when none match.
 */
package com.fast.voicevpn.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.fast.voicevpn.db.entity.BugsAndFeedbacks

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class BugsAndFeedbacksDao_Impl(
  __db: RoomDatabase,
) : BugsAndFeedbacksDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each insert.
   */
  private val __insertAdapterOfBugsAndFeedbacks: EntityInsertAdapter<BugsAndFeedbacks>
  init {
    this.__db = __db
    this.__insertAdapterOfBugsAndFeedbacks = object : EntityInsertAdapter<BugsAndFeedbacks>() {
      // An id of 0 becomes NULL through nullif, so SQLite assigns a new rowid; with a nonzero id
      // that already exists, OR REPLACE deletes the old row and inserts this one, so saving a
      // loaded draft again overwrites it instead of adding a second row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `bugs_and_feedbacks` (`id`,`timestamp`,`rating`,`text`,`kind`,`payload_json`,`is_submitted`,`ps_remote_id`,`ps_updated_at`,`ps_is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Parameter numbers 1 to 10 follow the column order in createQuery and must change together
      // with it.
      protected override fun bind(statement: SQLiteStatement, entity: BugsAndFeedbacks) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        // The Int rating widens to Long, the integer type the statement binds.
        statement.bindLong(3, entity.rating.toLong())
        statement.bindText(4, entity.text)
        statement.bindText(5, entity.kind)
        val _tmpPayloadJson: String? = entity.payloadJson
        if (_tmpPayloadJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPayloadJson)
        }
        // Booleans are stored as 1 or 0, which the is_submitted = 0 test in getDraftByKind relies
        // on.
        val _tmp: Int = if (entity.isSubmitted) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpPsRemoteId: String? = entity.psRemoteId
        if (_tmpPsRemoteId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPsRemoteId)
        }
        val _tmpPsUpdatedAt: Long? = entity.psUpdatedAt
        if (_tmpPsUpdatedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpPsUpdatedAt)
        }
        val _tmp_1: Int = if (entity.psIsDeleted) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction, and the returned value is the
   * rowid written.
   */
  public override suspend fun insert(feedback: BugsAndFeedbacks): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBugsAndFeedbacks.insertAndReturnId(_connection, feedback)
  }

  public override suspend fun getDraftByKind(kind: String): BugsAndFeedbacks? {
    val _sql: String = "SELECT * FROM bugs_and_feedbacks WHERE is_submitted = 0 AND kind = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Index for the single ? in the query; SQLite numbers parameters from 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        // Each lookup throws if the result lacks the column, surfacing schema drift before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfIsSubmitted: Int = getColumnIndexOrThrow(_stmt, "is_submitted")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: BugsAndFeedbacks?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpRating: Int
          // Narrowed back to Int; values written by insert fit because they began as Int.
          _tmpRating = _stmt.getLong(_columnIndexOfRating).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          }
          val _tmpIsSubmitted: Boolean
          val _tmp: Int
          // Any nonzero value reads back as true.
          _tmp = _stmt.getLong(_columnIndexOfIsSubmitted).toInt()
          _tmpIsSubmitted = _tmp != 0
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt()
          _tmpPsIsDeleted = _tmp_1 != 0
          _result =
              BugsAndFeedbacks(_tmpId,_tmpTimestamp,_tmpRating,_tmpText,_tmpKind,_tmpPayloadJson,_tmpIsSubmitted,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
        } else {
          // No unsubmitted row of this kind exists, so the caller gets null rather than an
          // exception.
          _result = null
        }
        _result
      } finally {
        // Runs whether mapping succeeds or throws, so the prepared statement is released on both
        // paths.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every field maps directly to a SQLite type.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
