/*
 * Implements AchievementProgressDao on Room's SQLite statement API. An insert adapter binds the
 * seven fields to placeholders, turning an id of 0 into NULL so SQLite picks the key, and OR
 * REPLACE overwrites a conflicting row. getAll and getById share one row mapping: columns are
 * found by name, nullable columns are checked with isNull, and ps_is_deleted is read as an integer
 * flag. All work runs inside performSuspending, which supplies the connection.
 */
package com.fast.voicevpn.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.fast.voicevpn.db.entity.AchievementProgress
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AchievementProgressDao_Impl(
  __db: RoomDatabase,
) : AchievementProgressDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  private val __insertAdapterOfAchievementProgress: EntityInsertAdapter<AchievementProgress> = object : EntityInsertAdapter<AchievementProgress>() {
    // nullif(?, 0) turns a bound id of 0 into NULL so SQLite assigns the key: id 0 adds a new row,
    // while id 5 replaces any existing row 5. OR REPLACE deletes the conflicting row before
    // inserting, so none of its old values are kept.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `achievement_progress` (`id`,`achievement_id`,`unlocked_at`,`extra_json`,`ps_remote_id`,`ps_updated_at`,`ps_is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AchievementProgress) {
      // id, achievement_id and unlocked_at are non-null fields, bound without NULL checks.
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.achievementId)
      statement.bindLong(3, entity.unlockedAt)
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
      // true binds 1, false binds 0.
      val _tmp: Int = if (entity.psIsDeleted) 1 else 0
      statement.bindLong(7, _tmp.toLong())
    }
  }

  /**
   * Writable connection inside a transaction; the returned rowid is that of the row just written,
   * which for id 0 is the key SQLite assigned.
   */
  public override suspend fun insert(achievementProgress: AchievementProgress): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAchievementProgress.insertAndReturnId(_connection, achievementProgress)
  }

  public override suspend fun getAll(): List<AchievementProgress> {
    val _sql: String = "SELECT * FROM achievement_progress"
    // Read-only connection with no transaction; an empty table gives an empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions come from column names, so table column order does not matter, but a renamed
        // or missing column throws before the first row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAchievementId: Int = getColumnIndexOrThrow(_stmt, "achievement_id")
        val _columnIndexOfUnlockedAt: Int = getColumnIndexOrThrow(_stmt, "unlocked_at")
        val _columnIndexOfExtraJson: Int = getColumnIndexOrThrow(_stmt, "extra_json")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: MutableList<AchievementProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item: AchievementProgress
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAchievementId: String
          _tmpAchievementId = _stmt.getText(_columnIndexOfAchievementId)
          val _tmpUnlockedAt: Long
          _tmpUnlockedAt = _stmt.getLong(_columnIndexOfUnlockedAt)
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
          // Any nonzero stored value reads as true.
          _tmpPsIsDeleted = _tmp != 0
          _item = AchievementProgress(_tmpId,_tmpAchievementId,_tmpUnlockedAt,_tmpExtraJson,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a lookup or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Matches on achievement_id rather than the id key and returns the first row found, or null when
   * none matches.
   */
  public override suspend fun getById(id: String): AchievementProgress? {
    val _sql: String = "SELECT * FROM achievement_progress WHERE achievement_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is index 1 and is bound before stepping, so the WHERE clause sees
        // the argument.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAchievementId: Int = getColumnIndexOrThrow(_stmt, "achievement_id")
        val _columnIndexOfUnlockedAt: Int = getColumnIndexOrThrow(_stmt, "unlocked_at")
        val _columnIndexOfExtraJson: Int = getColumnIndexOrThrow(_stmt, "extra_json")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: AchievementProgress?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAchievementId: String
          _tmpAchievementId = _stmt.getText(_columnIndexOfAchievementId)
          val _tmpUnlockedAt: Long
          _tmpUnlockedAt = _stmt.getLong(_columnIndexOfUnlockedAt)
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
          _result = AchievementProgress(_tmpId,_tmpAchievementId,_tmpUnlockedAt,_tmpExtraJson,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
        } else {
          // No match gives null rather than an exception.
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
     * Empty because every field maps straight to a text or integer column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
