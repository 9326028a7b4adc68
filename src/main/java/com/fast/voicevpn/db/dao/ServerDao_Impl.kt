/*
 * Stores and reads `Server` rows of the `servers` table through a Room database, turning each row
 * into a `Server` object and back. Inserts go through one `EntityInsertAdapter`, built in `init`
 * and reused, which binds the eleven `Server` fields to the placeholders of its INSERT statement
 * in a fixed order. Each query method prepares its SQL, binds any arguments, looks up column
 * positions by name, steps the statement and builds `Server` values field by field. Every
 * operation runs inside `performSuspending` on the shared `__db`, and every prepared statement is
 * closed in a `finally` block. The query methods differ only in their SQL and arguments: all rows,
 * one random row, one random row outside one name or a list of names, or the row with a given
 * name.
 */
package com.fast.voicevpn.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.fast.voicevpn.db.entity.Server
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "LocalVariableName", "RemoveRedundantQualifierName")
public class ServerDao_Impl(
  __db: RoomDatabase,
) : ServerDao {
  /**
   * The one database handle for this object; every method below opens its connection through it,
   * so this object holds no state of its own beyond this handle and the adapter.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and shared by every call to `insert`, so the INSERT text and the binding
   * rules live in one place.
   */
  private val __insertAdapterOfServer: EntityInsertAdapter<Server>
  init {
    this.__db = __db
    this.__insertAdapterOfServer = object : EntityInsertAdapter<Server>() {
      // `nullif(?, 0)` turns an id of 0 into SQL NULL, so a `Server` whose id is still 0 lets an
      // integer primary key take the next free rowid. For example, id 0 is stored as NULL and may
      // come back as 8, while id 5 is stored as 5. Because of OR ABORT, a constraint conflict such
      // as an id that already exists fails the statement and throws; the existing row is not
      // replaced.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `servers` (`id`,`hostname`,`country_code`,`name`,`access_type`,`vless_link`,`last_latency_ms`,`updated_at`,`ps_remote_id`,`ps_updated_at`,`ps_is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes are 1-based and must follow the column order in `createQuery`. If a
      // column is added or moved there, every index below has to move with it.
      protected override fun bind(statement: SQLiteStatement, entity: Server) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.hostname)
        statement.bindText(3, entity.countryCode)
        statement.bindText(4, entity.name)
        // Nullable fields are bound with `bindNull` when absent, so a Kotlin null is stored as SQL
        // NULL and not as text or zero.
        val _tmpAccessType: String? = entity.accessType
        if (_tmpAccessType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAccessType)
        }
        statement.bindText(6, entity.vlessLink)
        val _tmpLastLatencyMs: Int? = entity.lastLatencyMs
        if (_tmpLastLatencyMs == null) {
          statement.bindNull(7)
        } else {
          // SQLite integers are 64-bit, so the `Int` latency is widened to `Long` for binding.
          // `getAll` and the other readers narrow it back with `toInt()`.
          statement.bindLong(7, _tmpLastLatencyMs.toLong())
        }
        val _tmpUpdatedAt: Long? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpUpdatedAt)
        }
        val _tmpPsRemoteId: String? = entity.psRemoteId
        if (_tmpPsRemoteId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPsRemoteId)
        }
        val _tmpPsUpdatedAt: Long? = entity.psUpdatedAt
        if (_tmpPsUpdatedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpPsUpdatedAt)
        }
        // The flag is stored as 1 or 0. The readers treat any nonzero value as true.
        statement.bindLong(11, if (entity.psIsDeleted) 1L else 0L)
      }
    }
  }

  /**
   * Runs in write mode inside a transaction, which the flags `false, true` request. It returns the
   * rowid that SQLite gives the new row, and a conflict makes it throw instead of returning.
   */
  public override suspend fun insert(server: Server): Long = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfServer.insertAndReturnId(_connection, server)
  }

  /**
   * Returns every row with no ORDER BY, so SQLite picks the order and callers must not rely on it.
   * An empty table gives an empty list, not null.
   */
  public override suspend fun getAll(): List<Server> {
    val _sql: String = "SELECT * FROM servers"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up once by name before any row is read. A missing column
        // throws here, before any rows are read, so a schema rename shows up as an exception and
        // not as wrong values.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHostname: Int = getColumnIndexOrThrow(_stmt, "hostname")
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "country_code")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAccessType: Int = getColumnIndexOrThrow(_stmt, "access_type")
        val _columnIndexOfVlessLink: Int = getColumnIndexOrThrow(_stmt, "vless_link")
        val _columnIndexOfLastLatencyMs: Int = getColumnIndexOrThrow(_stmt, "last_latency_ms")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: MutableList<Server> = mutableListOf()
        // `step()` moves to the next row and returns false once the rows run out. Each pass builds
        // one `Server` from the current row.
        while (_stmt.step()) {
          val _item: Server
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpHostname: String
          _tmpHostname = _stmt.getText(_columnIndexOfHostname)
          val _tmpCountryCode: String
          _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          // Nullable columns are tested with `isNull` first, so SQL NULL becomes Kotlin null. A
          // present value is read with the getter that matches its type.
          val _tmpAccessType: String?
          if (_stmt.isNull(_columnIndexOfAccessType)) {
            _tmpAccessType = null
          } else {
            _tmpAccessType = _stmt.getText(_columnIndexOfAccessType)
          }
          val _tmpVlessLink: String
          _tmpVlessLink = _stmt.getText(_columnIndexOfVlessLink)
          val _tmpLastLatencyMs: Int?
          if (_stmt.isNull(_columnIndexOfLastLatencyMs)) {
            _tmpLastLatencyMs = null
          } else {
            // The stored 64-bit value is narrowed to `Int`. A value outside the `Int` range wraps;
            // for example, 3000000000 becomes -1294967296.
            _tmpLastLatencyMs = _stmt.getLong(_columnIndexOfLastLatencyMs).toInt()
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt()
          // Any nonzero stored value reads as true. For example, 1 and 2 both give true and only 0
          // gives false.
          _tmpPsIsDeleted = _tmp != 0
          // Arguments are positional, so this order must match the parameter order of the `Server`
          // constructor. If two same-typed parameters are swapped, the code still compiles but
          // fills the wrong fields.
          _item =
              Server(_tmpId,_tmpHostname,_tmpCountryCode,_tmpName,_tmpAccessType,_tmpVlessLink,_tmpLastLatencyMs,_tmpUpdatedAt,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
          _result.add(_item)
        }
        // The list is returned from inside `try`, so `finally` still closes the statement if a
        // column lookup or a read throws partway through.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one row picked at random by `ORDER BY RANDOM()`, not the row with the lowest id.
   * Because of `LIMIT 1`, only that row is read. An empty table gives null. SQLite has to give
   * every row a random key and sort on it, so the cost grows with the table size.
   */
  public override suspend fun getFirst(): Server? {
    val _sql: String = "SELECT * FROM servers ORDER BY RANDOM() LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHostname: Int = getColumnIndexOrThrow(_stmt, "hostname")
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "country_code")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAccessType: Int = getColumnIndexOrThrow(_stmt, "access_type")
        val _columnIndexOfVlessLink: Int = getColumnIndexOrThrow(_stmt, "vless_link")
        val _columnIndexOfLastLatencyMs: Int = getColumnIndexOrThrow(_stmt, "last_latency_ms")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        // Only one `step()` is made. If it finds no row the result is null, and otherwise the
        // single row is mapped the same way as in `getAll`.
        val _result: Server?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpHostname: String
          _tmpHostname = _stmt.getText(_columnIndexOfHostname)
          val _tmpCountryCode: String
          _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAccessType: String?
          if (_stmt.isNull(_columnIndexOfAccessType)) {
            _tmpAccessType = null
          } else {
            _tmpAccessType = _stmt.getText(_columnIndexOfAccessType)
          }
          val _tmpVlessLink: String
          _tmpVlessLink = _stmt.getText(_columnIndexOfVlessLink)
          val _tmpLastLatencyMs: Int?
          if (_stmt.isNull(_columnIndexOfLastLatencyMs)) {
            _tmpLastLatencyMs = null
          } else {
            _tmpLastLatencyMs = _stmt.getLong(_columnIndexOfLastLatencyMs).toInt()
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt()
          _tmpPsIsDeleted = _tmp != 0
          _result =
              Server(_tmpId,_tmpHostname,_tmpCountryCode,_tmpName,_tmpAccessType,_tmpVlessLink,_tmpLastLatencyMs,_tmpUpdatedAt,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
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
   * Picks a random row whose `name` differs from `excludeName`. For example, with rows named A and
   * B and "A" excluded, B is always returned. If A is the only row, the result is null.
   */
  public override suspend fun getFirstExcluding(excludeName: String): Server? {
    val _sql: String = "SELECT * FROM servers WHERE name != ? ORDER BY RANDOM() LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The one `?` in the WHERE clause is parameter 1. It is bound before the column lookups
        // and before the first `step()`.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, excludeName)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHostname: Int = getColumnIndexOrThrow(_stmt, "hostname")
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "country_code")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAccessType: Int = getColumnIndexOrThrow(_stmt, "access_type")
        val _columnIndexOfVlessLink: Int = getColumnIndexOrThrow(_stmt, "vless_link")
        val _columnIndexOfLastLatencyMs: Int = getColumnIndexOrThrow(_stmt, "last_latency_ms")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: Server?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpHostname: String
          _tmpHostname = _stmt.getText(_columnIndexOfHostname)
          val _tmpCountryCode: String
          _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAccessType: String?
          if (_stmt.isNull(_columnIndexOfAccessType)) {
            _tmpAccessType = null
          } else {
            _tmpAccessType = _stmt.getText(_columnIndexOfAccessType)
          }
          val _tmpVlessLink: String
          _tmpVlessLink = _stmt.getText(_columnIndexOfVlessLink)
          val _tmpLastLatencyMs: Int?
          if (_stmt.isNull(_columnIndexOfLastLatencyMs)) {
            _tmpLastLatencyMs = null
          } else {
            _tmpLastLatencyMs = _stmt.getLong(_columnIndexOfLastLatencyMs).toInt()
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt()
          _tmpPsIsDeleted = _tmp != 0
          _result =
              Server(_tmpId,_tmpHostname,_tmpCountryCode,_tmpName,_tmpAccessType,_tmpVlessLink,_tmpLastLatencyMs,_tmpUpdatedAt,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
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
   * The SQL is built on each call because the number of placeholders depends on the list size.
   * `appendPlaceholders` writes one `?` per name, separated by commas. For example, three names
   * give `NOT IN (?,?,?)`. A list longer than SQLite's limit on bound parameters makes `prepare`
   * fail.
   */
  public override suspend fun getFirstExcluding(excludeNames: List<String>): Server? {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM servers WHERE name NOT IN (")
    val _inputSize: Int = excludeNames.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY RANDOM() LIMIT 1")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Names are bound in list order starting at index 1, which matches the placeholders
        // written above. Duplicate names just fill extra placeholders and do not change the
        // result.
        for (_item: String in excludeNames) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHostname: Int = getColumnIndexOrThrow(_stmt, "hostname")
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "country_code")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAccessType: Int = getColumnIndexOrThrow(_stmt, "access_type")
        val _columnIndexOfVlessLink: Int = getColumnIndexOrThrow(_stmt, "vless_link")
        val _columnIndexOfLastLatencyMs: Int = getColumnIndexOrThrow(_stmt, "last_latency_ms")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: Server?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpHostname: String
          _tmpHostname = _stmt.getText(_columnIndexOfHostname)
          val _tmpCountryCode: String
          _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAccessType: String?
          if (_stmt.isNull(_columnIndexOfAccessType)) {
            _tmpAccessType = null
          } else {
            _tmpAccessType = _stmt.getText(_columnIndexOfAccessType)
          }
          val _tmpVlessLink: String
          _tmpVlessLink = _stmt.getText(_columnIndexOfVlessLink)
          val _tmpLastLatencyMs: Int?
          if (_stmt.isNull(_columnIndexOfLastLatencyMs)) {
            _tmpLastLatencyMs = null
          } else {
            _tmpLastLatencyMs = _stmt.getLong(_columnIndexOfLastLatencyMs).toInt()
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt()
          _tmpPsIsDeleted = _tmp != 0
          _result =
              Server(_tmpId,_tmpHostname,_tmpCountryCode,_tmpName,_tmpAccessType,_tmpVlessLink,_tmpLastLatencyMs,_tmpUpdatedAt,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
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
   * The SQL has no LIMIT, but only the first `step()` is read, so at most one `Server` comes back.
   * If several rows share the name, which one comes back is not fixed by any ORDER BY. No match
   * gives null.
   */
  public override suspend fun findByName(name: String): Server? {
    val _sql: String = "SELECT * FROM servers WHERE name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHostname: Int = getColumnIndexOrThrow(_stmt, "hostname")
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "country_code")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAccessType: Int = getColumnIndexOrThrow(_stmt, "access_type")
        val _columnIndexOfVlessLink: Int = getColumnIndexOrThrow(_stmt, "vless_link")
        val _columnIndexOfLastLatencyMs: Int = getColumnIndexOrThrow(_stmt, "last_latency_ms")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: Server?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpHostname: String
          _tmpHostname = _stmt.getText(_columnIndexOfHostname)
          val _tmpCountryCode: String
          _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAccessType: String?
          if (_stmt.isNull(_columnIndexOfAccessType)) {
            _tmpAccessType = null
          } else {
            _tmpAccessType = _stmt.getText(_columnIndexOfAccessType)
          }
          val _tmpVlessLink: String
          _tmpVlessLink = _stmt.getText(_columnIndexOfVlessLink)
          val _tmpLastLatencyMs: Int?
          if (_stmt.isNull(_columnIndexOfLastLatencyMs)) {
            _tmpLastLatencyMs = null
          } else {
            _tmpLastLatencyMs = _stmt.getLong(_columnIndexOfLastLatencyMs).toInt()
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt()
          _tmpPsIsDeleted = _tmp != 0
          _result =
              Server(_tmpId,_tmpHostname,_tmpCountryCode,_tmpName,_tmpAccessType,_tmpVlessLink,_tmpLastLatencyMs,_tmpUpdatedAt,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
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
   * Same lookup and mapping as `findByName`, but `LIMIT 1` in the SQL stops SQLite after the first
   * match. For the caller, both methods return the same kind of result.
   */
  public override suspend fun getByName(name: String): Server? {
    val _sql: String = "SELECT * FROM servers WHERE name = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHostname: Int = getColumnIndexOrThrow(_stmt, "hostname")
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "country_code")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAccessType: Int = getColumnIndexOrThrow(_stmt, "access_type")
        val _columnIndexOfVlessLink: Int = getColumnIndexOrThrow(_stmt, "vless_link")
        val _columnIndexOfLastLatencyMs: Int = getColumnIndexOrThrow(_stmt, "last_latency_ms")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfPsRemoteId: Int = getColumnIndexOrThrow(_stmt, "ps_remote_id")
        val _columnIndexOfPsUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "ps_updated_at")
        val _columnIndexOfPsIsDeleted: Int = getColumnIndexOrThrow(_stmt, "ps_is_deleted")
        val _result: Server?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpHostname: String
          _tmpHostname = _stmt.getText(_columnIndexOfHostname)
          val _tmpCountryCode: String
          _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAccessType: String?
          if (_stmt.isNull(_columnIndexOfAccessType)) {
            _tmpAccessType = null
          } else {
            _tmpAccessType = _stmt.getText(_columnIndexOfAccessType)
          }
          val _tmpVlessLink: String
          _tmpVlessLink = _stmt.getText(_columnIndexOfVlessLink)
          val _tmpLastLatencyMs: Int?
          if (_stmt.isNull(_columnIndexOfLastLatencyMs)) {
            _tmpLastLatencyMs = null
          } else {
            _tmpLastLatencyMs = _stmt.getLong(_columnIndexOfLastLatencyMs).toInt()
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPsIsDeleted).toInt()
          _tmpPsIsDeleted = _tmp != 0
          _result =
              Server(_tmpId,_tmpHostname,_tmpCountryCode,_tmpName,_tmpAccessType,_tmpVlessLink,_tmpLastLatencyMs,_tmpUpdatedAt,_tmpPsRemoteId,_tmpPsUpdatedAt,_tmpPsIsDeleted)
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
     * Returns an empty list, meaning this DAO needs no type converters. Every `Server` field is
     * bound and read directly as text, integer or NULL.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
