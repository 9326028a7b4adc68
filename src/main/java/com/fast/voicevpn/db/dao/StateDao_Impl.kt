/*
 * Implements StateDao over a RoomDatabase: insert writes a State into the states table, and get
 * reads back a row whose key matches. The constructor stores the database and builds the insert
 * adapter once, and both suspend methods share them. Each method hands its work to
 * performSuspending, which supplies the connection. insert runs writable inside a transaction,
 * while get runs read-only without one.
 */
package com.fast.voicevpn.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.fast.voicevpn.db.entity.State
import kotlin.reflect.KClass

@Suppress("ktlint", "NAME_SHADOWING", "UNCHECKED_CAST", "ktlint:standard:chain-method-continuation", "ktlint:standard:class-signature", "ktlint:standard:comment-spacing", "ktlint:standard:comment-wrapping", "ktlint:standard:curly-spacing", "ktlint:standard:expression-operand-spacing", "ktlint:standard:function-literal", "ktlint:standard:function-signature", "ktlint:standard:function-start-of-body-spacing", "ktlint:standard:function-type-reference-spacing", "ktlint:standard:if-else-bracing", "ktlint:standard:if-else-wrapping", "ktlint:standard:indent", "ktlint:standard:indent-in-chain", "ktlint:standard:internal-underscore", "ktlint:standard:kdoc-wrapping", "ktlint:standard:max-line-length", "ktlint:standard:modifier-ordering", "ktlint:standard:multiline-if-else", "ktlint:standard:multiline-string-templates", "ktlint:standard:naming-naming", "ktlint:standard:string-template-indent", "ktlint:standard:surrounding-space", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:try-catch-finally-spacing", "ktlint:standard:trailing-comma-on-declaration-site", "ktlint:standard:wrapping", "ktlint:standard:unary-operator-spacing")
class StateDao_Impl(
  __db: RoomDatabase,
) : StateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfState: EntityInsertAdapter<State>

  init {
    this.__db = __db
    // The SQL is INSERT OR REPLACE, so on a uniqueness conflict the existing row is deleted and
    // the new one written. nullif(?, 0) sends NULL instead of an id of 0. An unsaved State with id
    // 0 therefore gets a database-assigned id, while id 7 is written as 7 and replaces any row 7.
    this.__insertAdapterOfState = object : EntityInsertAdapter<State>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `states` (`id`,`key`,`str_value`,`int_value`,`updated_at`,`ps_remote_id`,`ps_updated_at`,`ps_is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Binds the eight placeholders in the query's column order, with 1-based positions. Nullable
      // fields are bound as SQL NULL rather than skipped, so every placeholder always has a value.
      protected override fun bind(statement: SQLiteStatement, entity: State) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.key)
        val _tmpStrValue: String? = entity.strValue
        if (_tmpStrValue == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpStrValue)
        }
        val _tmpIntValue: Long? = entity.intValue
        if (_tmpIntValue == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpIntValue)
        }
        val _tmpUpdatedAt: Long? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpUpdatedAt)
        }
        val _tmpPsRemoteId: String? = entity.psRemoteId
        if (_tmpPsRemoteId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPsRemoteId)
        }
        val _tmpPsUpdatedAt: Long? = entity.psUpdatedAt
        if (_tmpPsUpdatedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpPsUpdatedAt)
        }
        // SQLite has no boolean type, so psIsDeleted is stored as 1 or 0; get turns it back into a
        // Boolean.
        val _tmp: Int = if (entity.psIsDeleted) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
  }

  /**
   * insertAndReturnId returns the rowid of the written row. For example, inserting a State with id
   * 0 returns the id the database just assigned. The flags false and true mean a writable
   * connection inside a transaction.
   */
  public override suspend fun insert(state: State): Long = performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfState.insertAndReturnId(_connection, state)
  }

  /**
   * Returns null when no row has this key. If several rows share the key, only the first row
   * stepped to is returned, and the query sets no order for which one that is.
   */
  public override suspend fun get(key: String): State? {
    val _sql: String = "SELECT * FROM states WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Column positions are looked up by name in the result set rather than assumed, so the
        // SELECT * column order does not matter. A missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfStrValue: Int = getColumnIndexOrThrow(_stmt, "str_value")
        val _columnIndexOfIntValue: Int = getColumnIndexOrThrow(_stmt, "int_value")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: State?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpStrValue: String?
          if (_stmt.isNull(_columnIndexOfStrValue)) {
            _tmpStrValue = null
          } else {
            _tmpStrValue = _stmt.getText(_columnIndexOfStrValue)
          }
          val _tmpIntValue: Long?
          if (_stmt.isNull(_columnIndexOfIntValue)) {
            _tmpIntValue = null
          } else {
            _tmpIntValue = _stmt.getLong(_columnIndexOfIntValue)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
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
          val _tmp_1: Int
          // Any nonzero stored value reads as true, so the 1 that insert writes comes back as
          // true.
          _tmp_1 = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt()
          _tmpPsIsDeleted = _tmp_1 != 0
          _result =
              State(_tmpId,_tmpKey,_tmpStrValue,_tmpIntValue,_tmpUpdatedAt,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closed in finally so the statement is released even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The entity mapping above uses no type converters, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
