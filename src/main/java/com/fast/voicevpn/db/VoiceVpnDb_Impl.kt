/*
 * Defines the SQLite schema of nine tables, checks a database on disk against that schema, and
 * hands out one data-access object per table group. When Room opens the database it asks
 * createOpenDelegate for a delegate. On a fresh file the delegate runs createAllTables; on later
 * opens onValidateSchema compares each live table with the expected shape. After opening, onOpen
 * starts the invalidation tracker from createInvalidationTracker, so observers hear about writes
 * to the same nine tables that clearAllTables empties. Each DAO getter builds its object once, on
 * first use, and passes this database to it.
 */
package com.fast.voicevpn.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.fast.voicevpn.db.dao.AchievementMetaDao
import com.fast.voicevpn.db.dao.AchievementMetaDao_Impl
import com.fast.voicevpn.db.dao.AchievementProgressDao
import com.fast.voicevpn.db.dao.AchievementProgressDao_Impl
import com.fast.voicevpn.db.dao.ActionsAndStatsDao
import com.fast.voicevpn.db.dao.ActionsAndStatsDao_Impl
import com.fast.voicevpn.db.dao.BugsAndFeedbacksDao
import com.fast.voicevpn.db.dao.BugsAndFeedbacksDao_Impl
import com.fast.voicevpn.db.dao.CreditEventDao
import com.fast.voicevpn.db.dao.CreditEventDao_Impl
import com.fast.voicevpn.db.dao.PendingSyncMutationDao
import com.fast.voicevpn.db.dao.PendingSyncMutationDao_Impl
import com.fast.voicevpn.db.dao.ServerDao
import com.fast.voicevpn.db.dao.ServerDao_Impl
import com.fast.voicevpn.db.dao.SessionDao
import com.fast.voicevpn.db.dao.SessionDao_Impl
import com.fast.voicevpn.db.dao.StateDao
import com.fast.voicevpn.db.dao.StateDao_Impl
import kotlin.reflect.KClass

/**
 * Concrete VoiceVpnDb whose schema, validation and DAO wiring are all written out by hand in the
 * methods below. A new table must be kept in step in five places: createAllTables, dropAllTables,
 * onValidateSchema, the tracker list and the clear list.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UNREACHABLE_CODE"])
public class VoiceVpnDb_Impl : VoiceVpnDb() {
  /**
   * Each DAO field uses a SYNCHRONIZED lazy. Threads that race on the first call get the same
   * instance, and it is built only when its getter is first called, not when the database is
   * constructed.
   */
  private val _creditEventDao: Lazy<CreditEventDao> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    CreditEventDao_Impl(this)
  }

  private val _serverDao: Lazy<ServerDao> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    ServerDao_Impl(this)
  }

  private val _stateDao: Lazy<StateDao> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    StateDao_Impl(this)
  }

  private val _sessionDao: Lazy<SessionDao> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    SessionDao_Impl(this)
  }

  /**
   * The DAO type and its getter name differ: actionDao() returns this ActionsAndStatsDao, so look
   * for it under both names.
   */
  private val _actionsAndStatsDao: Lazy<ActionsAndStatsDao> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    ActionsAndStatsDao_Impl(this)
  }

  private val _achievementProgressDao: Lazy<AchievementProgressDao> =
      lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    AchievementProgressDao_Impl(this)
  }

  private val _achievementMetaDao: Lazy<AchievementMetaDao> = lazy(LazyThreadSafetyMode.SYNCHRONIZED)
      {
    AchievementMetaDao_Impl(this)
  }

  private val _bugsAndFeedbacksDao: Lazy<BugsAndFeedbacksDao> =
      lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    BugsAndFeedbacksDao_Impl(this)
  }

  /**
   * Gives access to the pending_sync_mutations queue, the one table without the ps_ sync columns.
   */
  private val _pendingSyncMutationDao: Lazy<PendingSyncMutationDao> =
      lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    PendingSyncMutationDao_Impl(this)
  }

  /**
   * The delegate returned here holds the open-time hooks: create, drop, pre/post-migrate, open and
   * validate. Room calls it for each open of the underlying file.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 6, is the schema version. The second string is the identity hash that
    // createAllTables also writes into room_master_table, so the two must stay identical. The
    // third string is passed as a second, legacy hash.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "81ed7f6783225528a35990ed40334d7c", "02dfea1e28b68075952a055dadd51402") {
      // Runs only when the database file is new. Every statement uses IF NOT EXISTS, so running it
      // again does not fail on tables that already exist. Every table except
      // pending_sync_mutations gets the same three trailing columns: ps_remote_id, ps_updated_at
      // and ps_is_deleted, the last one NOT NULL DEFAULT 0.
      public override fun createAllTables(connection: SQLiteConnection) {
        // credit_events has no index, and dedup_key is nullable with no UNIQUE constraint. Any
        // deduplication on that column therefore has to happen in queries, not through the schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `credit_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `delta` INTEGER NOT NULL, `balance_after` INTEGER NOT NULL, `category` TEXT NOT NULL, `kind` TEXT NOT NULL, `origin` TEXT NOT NULL, `dedup_key` TEXT, `payload_json` TEXT, `ps_remote_id` TEXT, `ps_updated_at` INTEGER, `ps_is_deleted` INTEGER NOT NULL DEFAULT 0)")
        // In servers, vless_link is NOT NULL, while access_type, last_latency_ms and updated_at
        // may be NULL, so a server can be stored before its latency is known.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `servers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hostname` TEXT NOT NULL, `country_code` TEXT NOT NULL, `name` TEXT NOT NULL, `access_type` TEXT, `vless_link` TEXT NOT NULL, `last_latency_ms` INTEGER, `updated_at` INTEGER, `ps_remote_id` TEXT, `ps_updated_at` INTEGER, `ps_is_deleted` INTEGER NOT NULL DEFAULT 0)")
        // This composite index is ordered by country_code first, then last_latency_ms. It helps
        // queries that filter on country and then order or compare by latency. Rows with a NULL
        // latency sort first when ordered ascending.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_servers_country_latency` ON `servers` (`country_code`, `last_latency_ms`)")
        // states holds one value per key in either str_value or int_value. Both are nullable, and
        // the schema does not force exactly one of them to be set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `states` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `str_value` TEXT, `int_value` INTEGER, `updated_at` INTEGER, `ps_remote_id` TEXT, `ps_updated_at` INTEGER, `ps_is_deleted` INTEGER NOT NULL DEFAULT 0)")
        // The unique index makes key a second identity beside id. Inserting an existing key breaks
        // the constraint, and the statement's conflict clause decides what happens then.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_states_key` ON `states` (`key`)")
        // ended_at is nullable, so a session can be recorded while it is still running. bytes_up
        // and bytes_down are NOT NULL with no default, so an insert must always supply them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_name` TEXT NOT NULL, `started_at` INTEGER NOT NULL, `ended_at` INTEGER, `bytes_up` INTEGER NOT NULL, `bytes_down` INTEGER NOT NULL, `disconnect_reason` TEXT, `error_code` TEXT, `extra_json` TEXT, `ps_remote_id` TEXT, `ps_updated_at` INTEGER, `ps_is_deleted` INTEGER NOT NULL DEFAULT 0)")
        // This index is ordered by server_name, then started_at. It serves lookups of one server's
        // sessions by time.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_sessions_server_time` ON `sessions` (`server_name`, `started_at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `actions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `type` TEXT NOT NULL, `extra_json` TEXT, `ps_remote_id` TEXT, `ps_updated_at` INTEGER, `ps_is_deleted` INTEGER NOT NULL DEFAULT 0)")
        // The index name does not match the table name actions. onValidateSchema expects this
        // exact name, so renaming it in one place alone makes validation fail.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_user_actions_type_time` ON `actions` (`type`, `timestamp`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `achievement_progress` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `achievement_id` TEXT NOT NULL, `unlocked_at` INTEGER NOT NULL, `extra_json` TEXT, `ps_remote_id` TEXT, `ps_updated_at` INTEGER, `ps_is_deleted` INTEGER NOT NULL DEFAULT 0)")
        // The unique index on achievement_id allows at most one progress row per achievement.
        // unlocked_at is NOT NULL, so a row exists only once an unlock time is known.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_achievement_progress_id` ON `achievement_progress` (`achievement_id`)")
        // Unlike the other tables, achievements_meta uses a TEXT primary key with no
        // AUTOINCREMENT, so the caller must supply each id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `achievements_meta` (`id` TEXT NOT NULL, `extra_json` TEXT, `ps_remote_id` TEXT, `ps_updated_at` INTEGER, `ps_is_deleted` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // is_submitted is NOT NULL with no DEFAULT, so every insert must give it a value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bugs_and_feedbacks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `rating` INTEGER NOT NULL, `text` TEXT NOT NULL, `kind` TEXT NOT NULL, `payload_json` TEXT, `is_submitted` INTEGER NOT NULL, `ps_remote_id` TEXT, `ps_updated_at` INTEGER, `ps_is_deleted` INTEGER NOT NULL DEFAULT 0)")
        // The sync queue table has no ps_ columns and no index. attempt_count starts at 0 when an
        // insert leaves it out, and last_attempt_at stays NULL until it is set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_sync_mutations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `table_name` TEXT NOT NULL, `local_ref` TEXT, `remote_id` TEXT, `operation` TEXT NOT NULL, `payload_json` TEXT, `created_at` INTEGER NOT NULL, `last_attempt_at` INTEGER, `attempt_count` INTEGER NOT NULL DEFAULT 0)")
        // room_master_table stores the schema identity. On later opens that stored hash is
        // compared with the one given to the delegate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row, so re-running this overwrites the
        // hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '81ed7f6783225528a35990ed40334d7c')")
      }

      // Drops the nine data tables but not room_master_table. With no foreign keys between the
      // tables, the order of the DROP statements does not matter.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `credit_events`")
        connection.execSQL("DROP TABLE IF EXISTS `servers`")
        connection.execSQL("DROP TABLE IF EXISTS `states`")
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `actions`")
        connection.execSQL("DROP TABLE IF EXISTS `achievement_progress`")
        connection.execSQL("DROP TABLE IF EXISTS `achievements_meta`")
        connection.execSQL("DROP TABLE IF EXISTS `bugs_and_feedbacks`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_sync_mutations`")
      }

      // Before any migration runs, this removes full-text-search content-sync triggers that could
      // otherwise fire while tables are being altered.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing needs to run after migrations.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // This must run on every open. Without it the invalidation tracker would not watch this
      // connection, and observers of the tracked tables would miss changes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Creation needs no step beyond createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // For each table in turn, builds the expected TableInfo (columns, foreign keys, indices),
      // reads the live one with TableInfo.read, and compares them with equals. It returns at the
      // first mismatch, so tables later in the order are not checked in that pass. If all nine
      // match it returns a success result.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsCreditEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, notNull, primary-key position,
        // default-value text and origin. Position 1 marks the first (here the only) key column,
        // and 0 means the column is not part of the key. For example, id has INTEGER, notNull true
        // and position 1, matching INTEGER PRIMARY KEY in the CREATE statement.
        _columnsCreditEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCreditEvents.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCreditEvents.put("delta", TableInfo.Column("delta", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCreditEvents.put("balance_after", TableInfo.Column("balance_after", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCreditEvents.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCreditEvents.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCreditEvents.put("origin", TableInfo.Column("origin", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // dedup_key is listed with notNull false, matching its nullable declaration. Making it NOT
        // NULL in the CREATE statement alone would make this table fail validation.
        _columnsCreditEvents.put("dedup_key", TableInfo.Column("dedup_key", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCreditEvents.put("payload_json", TableInfo.Column("payload_json", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCreditEvents.put("ps_remote_id", TableInfo.Column("ps_remote_id", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCreditEvents.put("ps_updated_at", TableInfo.Column("ps_updated_at", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default text "0" matches DEFAULT 0 in the CREATE statement, and the same pattern
        // repeats for ps_is_deleted in every table. Columns with no DEFAULT pass null here
        // instead.
        _columnsCreditEvents.put("ps_is_deleted", TableInfo.Column("ps_is_deleted", "INTEGER", true,
            0, "0", TableInfo.CREATED_FROM_ENTITY))
        // credit_events declares no foreign keys and no indices, so both expected sets are empty.
        val _foreignKeysCreditEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCreditEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCreditEvents: TableInfo = TableInfo("credit_events", _columnsCreditEvents,
            _foreignKeysCreditEvents, _indicesCreditEvents)
        // Reads the table's current columns, foreign keys and indices from the open database.
        val _existingCreditEvents: TableInfo = TableInfo.read(connection, "credit_events")
        // When the shapes differ, the failure message includes the table, its entity class, and
        // the expected and found shapes. This lets a mismatch after an upgrade be traced to a
        // specific column or index.
        if (!_infoCreditEvents.equals(_existingCreditEvents)) {
          return ValidationResult(false, """
              |credit_events(com.fast.voicevpn.db.entity.CreditEvent).
              | Expected:
              |${_infoCreditEvents}
              | Found:
              |${_existingCreditEvents}
              """.trimMargin())
        }
        // servers is checked next, with the same column-by-column pattern as credit_events.
        val _columnsServers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServers.put("hostname", TableInfo.Column("hostname", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServers.put("country_code", TableInfo.Column("country_code", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServers.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServers.put("access_type", TableInfo.Column("access_type", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServers.put("vless_link", TableInfo.Column("vless_link", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServers.put("last_latency_ms", TableInfo.Column("last_latency_ms", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServers.put("updated_at", TableInfo.Column("updated_at", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServers.put("ps_remote_id", TableInfo.Column("ps_remote_id", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsServers.put("ps_updated_at", TableInfo.Column("ps_updated_at", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServers.put("ps_is_deleted", TableInfo.Column("ps_is_deleted", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServers: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index must repeat the CREATE INDEX exactly: not unique, columns
        // country_code then last_latency_ms, both ASC. Changing the column order in only one place
        // fails validation.
        _indicesServers.add(TableInfo.Index("idx_servers_country_latency", false, listOf("country_code", "last_latency_ms"), listOf("ASC", "ASC")))
        val _infoServers: TableInfo = TableInfo("servers", _columnsServers, _foreignKeysServers,
            _indicesServers)
        val _existingServers: TableInfo = TableInfo.read(connection, "servers")
        if (!_infoServers.equals(_existingServers)) {
          return ValidationResult(false, """
              |servers(com.fast.voicevpn.db.entity.Server).
              | Expected:
              |${_infoServers}
              | Found:
              |${_existingServers}
              """.trimMargin())
        }
        // states is validated with its unique index on key included.
        val _columnsStates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStates.put("key", TableInfo.Column("key", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStates.put("str_value", TableInfo.Column("str_value", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStates.put("int_value", TableInfo.Column("int_value", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStates.put("updated_at", TableInfo.Column("updated_at", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStates.put("ps_remote_id", TableInfo.Column("ps_remote_id", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStates.put("ps_updated_at", TableInfo.Column("ps_updated_at", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStates.put("ps_is_deleted", TableInfo.Column("ps_is_deleted", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStates: MutableSet<TableInfo.Index> = mutableSetOf()
        // The true flag means unique and matches CREATE UNIQUE INDEX idx_states_key. A non-unique
        // index of the same name would not match.
        _indicesStates.add(TableInfo.Index("idx_states_key", true, listOf("key"), listOf("ASC")))
        val _infoStates: TableInfo = TableInfo("states", _columnsStates, _foreignKeysStates,
            _indicesStates)
        val _existingStates: TableInfo = TableInfo.read(connection, "states")
        if (!_infoStates.equals(_existingStates)) {
          return ValidationResult(false, """
              |states(com.fast.voicevpn.db.entity.State).
              | Expected:
              |${_infoStates}
              | Found:
              |${_existingStates}
              """.trimMargin())
        }
        // sessions has twelve expected columns. bytes_up and bytes_down carry notNull true with no
        // default.
        val _columnsSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("server_name", TableInfo.Column("server_name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("started_at", TableInfo.Column("started_at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("ended_at", TableInfo.Column("ended_at", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("bytes_up", TableInfo.Column("bytes_up", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("bytes_down", TableInfo.Column("bytes_down", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("disconnect_reason", TableInfo.Column("disconnect_reason", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("error_code", TableInfo.Column("error_code", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("extra_json", TableInfo.Column("extra_json", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("ps_remote_id", TableInfo.Column("ps_remote_id", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("ps_updated_at", TableInfo.Column("ps_updated_at", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("ps_is_deleted", TableInfo.Column("ps_is_deleted", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Mirrors idx_sessions_server_time: not unique, server_name then started_at, both
        // ascending.
        _indicesSessions.add(TableInfo.Index("idx_sessions_server_time", false, listOf("server_name", "started_at"), listOf("ASC", "ASC")))
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions,
            _indicesSessions)
        val _existingSessions: TableInfo = TableInfo.read(connection, "sessions")
        if (!_infoSessions.equals(_existingSessions)) {
          return ValidationResult(false, """
              |sessions(com.fast.voicevpn.db.entity.Session).
              | Expected:
              |${_infoSessions}
              | Found:
              |${_existingSessions}
              """.trimMargin())
        }
        val _columnsActions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsActions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActions.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActions.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActions.put("extra_json", TableInfo.Column("extra_json", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActions.put("ps_remote_id", TableInfo.Column("ps_remote_id", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActions.put("ps_updated_at", TableInfo.Column("ps_updated_at", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActions.put("ps_is_deleted", TableInfo.Column("ps_is_deleted", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActions: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index keeps the name idx_user_actions_type_time on table actions, as
        // created above.
        _indicesActions.add(TableInfo.Index("idx_user_actions_type_time", false, listOf("type", "timestamp"), listOf("ASC", "ASC")))
        val _infoActions: TableInfo = TableInfo("actions", _columnsActions, _foreignKeysActions,
            _indicesActions)
        val _existingActions: TableInfo = TableInfo.read(connection, "actions")
        if (!_infoActions.equals(_existingActions)) {
          return ValidationResult(false, """
              |actions(com.fast.voicevpn.db.entity.Action).
              | Expected:
              |${_infoActions}
              | Found:
              |${_existingActions}
              """.trimMargin())
        }
        // achievement_progress is checked with its unique index on achievement_id.
        val _columnsAchievementProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAchievementProgress.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAchievementProgress.put("achievement_id", TableInfo.Column("achievement_id", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAchievementProgress.put("unlocked_at", TableInfo.Column("unlocked_at", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAchievementProgress.put("extra_json", TableInfo.Column("extra_json", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAchievementProgress.put("ps_remote_id", TableInfo.Column("ps_remote_id", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAchievementProgress.put("ps_updated_at", TableInfo.Column("ps_updated_at", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAchievementProgress.put("ps_is_deleted", TableInfo.Column("ps_is_deleted", "INTEGER",
            true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAchievementProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAchievementProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique flag true on achievement_id matches the one-row-per-achievement constraint.
        _indicesAchievementProgress.add(TableInfo.Index("idx_achievement_progress_id", true,
            listOf("achievement_id"), listOf("ASC")))
        val _infoAchievementProgress: TableInfo = TableInfo("achievement_progress",
            _columnsAchievementProgress, _foreignKeysAchievementProgress,
            _indicesAchievementProgress)
        val _existingAchievementProgress: TableInfo = TableInfo.read(connection,
            "achievement_progress")
        if (!_infoAchievementProgress.equals(_existingAchievementProgress)) {
          return ValidationResult(false, """
              |achievement_progress(com.fast.voicevpn.db.entity.AchievementProgress).
              | Expected:
              |${_infoAchievementProgress}
              | Found:
              |${_existingAchievementProgress}
              """.trimMargin())
        }
        // achievements_meta has five columns and no indices.
        val _columnsAchievementsMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Here the primary key is TEXT, not INTEGER, at position 1. A mismatch in type alone makes
        // validation fail.
        _columnsAchievementsMeta.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAchievementsMeta.put("extra_json", TableInfo.Column("extra_json", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAchievementsMeta.put("ps_remote_id", TableInfo.Column("ps_remote_id", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAchievementsMeta.put("ps_updated_at", TableInfo.Column("ps_updated_at", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAchievementsMeta.put("ps_is_deleted", TableInfo.Column("ps_is_deleted", "INTEGER",
            true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAchievementsMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAchievementsMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAchievementsMeta: TableInfo = TableInfo("achievements_meta",
            _columnsAchievementsMeta, _foreignKeysAchievementsMeta, _indicesAchievementsMeta)
        val _existingAchievementsMeta: TableInfo = TableInfo.read(connection, "achievements_meta")
        if (!_infoAchievementsMeta.equals(_existingAchievementsMeta)) {
          return ValidationResult(false, """
              |achievements_meta(com.fast.voicevpn.db.entity.AchievementMeta).
              | Expected:
              |${_infoAchievementsMeta}
              | Found:
              |${_existingAchievementsMeta}
              """.trimMargin())
        }
        val _columnsBugsAndFeedbacks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBugsAndFeedbacks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBugsAndFeedbacks.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBugsAndFeedbacks.put("rating", TableInfo.Column("rating", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBugsAndFeedbacks.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBugsAndFeedbacks.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBugsAndFeedbacks.put("payload_json", TableInfo.Column("payload_json", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // is_submitted is expected as NOT NULL with no default, as in its CREATE statement.
        _columnsBugsAndFeedbacks.put("is_submitted", TableInfo.Column("is_submitted", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBugsAndFeedbacks.put("ps_remote_id", TableInfo.Column("ps_remote_id", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBugsAndFeedbacks.put("ps_updated_at", TableInfo.Column("ps_updated_at", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBugsAndFeedbacks.put("ps_is_deleted", TableInfo.Column("ps_is_deleted", "INTEGER",
            true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBugsAndFeedbacks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBugsAndFeedbacks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBugsAndFeedbacks: TableInfo = TableInfo("bugs_and_feedbacks",
            _columnsBugsAndFeedbacks, _foreignKeysBugsAndFeedbacks, _indicesBugsAndFeedbacks)
        val _existingBugsAndFeedbacks: TableInfo = TableInfo.read(connection,
            "bugs_and_feedbacks")
        if (!_infoBugsAndFeedbacks.equals(_existingBugsAndFeedbacks)) {
          return ValidationResult(false, """
              |bugs_and_feedbacks(com.fast.voicevpn.db.entity.BugsAndFeedbacks).
              | Expected:
              |${_infoBugsAndFeedbacks}
              | Found:
              |${_existingBugsAndFeedbacks}
              """.trimMargin())
        }
        // pending_sync_mutations is checked last. It has nine columns and none of the ps_ group.
        val _columnsPendingSyncMutations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingSyncMutations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncMutations.put("table_name", TableInfo.Column("table_name", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncMutations.put("local_ref", TableInfo.Column("local_ref", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncMutations.put("remote_id", TableInfo.Column("remote_id", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncMutations.put("operation", TableInfo.Column("operation", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncMutations.put("payload_json", TableInfo.Column("payload_json", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncMutations.put("created_at", TableInfo.Column("created_at", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncMutations.put("last_attempt_at", TableInfo.Column("last_attempt_at",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // attempt_count is the only column outside the ps_ group with an expected default, "0".
        _columnsPendingSyncMutations.put("attempt_count", TableInfo.Column("attempt_count",
            "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingSyncMutations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingSyncMutations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingSyncMutations: TableInfo = TableInfo("pending_sync_mutations",
            _columnsPendingSyncMutations, _foreignKeysPendingSyncMutations,
            _indicesPendingSyncMutations)
        val _existingPendingSyncMutations: TableInfo = TableInfo.read(connection,
            "pending_sync_mutations")
        if (!_infoPendingSyncMutations.equals(_existingPendingSyncMutations)) {
          return ValidationResult(false, """
              |pending_sync_mutations(com.fast.voicevpn.db.entity.PendingSyncMutation).
              | Expected:
              |${_infoPendingSyncMutations}
              | Found:
              |${_existingPendingSyncMutations}
              """.trimMargin())
        }
        // Reached only when all nine tables matched.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Builds the tracker that records writes to the listed tables. The shadow-table map and view map
   * are empty, so only these nine base tables are observed. A table left out of this list does not
   * notify observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "credit_events", "servers",
        "states", "sessions", "actions", "achievement_progress", "achievements_meta",
        "bugs_and_feedbacks", "pending_sync_mutations")
  }

  /**
   * Deletes the rows from all nine tables but keeps the tables themselves. The false argument
   * means no foreign-key handling is needed, which matches a schema that declares no foreign keys.
   */
  public override fun clearAllTables() {
    super.performClear(false, "credit_events", "servers", "states", "sessions", "actions",
        "achievement_progress", "achievements_meta", "bugs_and_feedbacks", "pending_sync_mutations")
  }

  /**
   * Builds a map from each DAO interface to the converter classes its implementation reports
   * needing. Room checks this map against the converters registered for the database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CreditEventDao::class, CreditEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ServerDao::class, ServerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StateDao::class, StateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ActionsAndStatsDao::class, ActionsAndStatsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AchievementProgressDao::class,
        AchievementProgressDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AchievementMetaDao::class, AchievementMetaDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BugsAndFeedbacksDao::class, BugsAndFeedbacksDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingSyncMutationDao::class,
        PendingSyncMutationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No automatic-migration spec classes are needed, so the set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * This class adds no automatic migrations and returns an empty list.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each getter returns the single instance held by its lazy field, creating it on the first call.
   */
  public override fun creditEventDao(): CreditEventDao = _creditEventDao.value

  public override fun serverDao(): ServerDao = _serverDao.value

  public override fun stateDao(): StateDao = _stateDao.value

  public override fun sessionDao(): SessionDao = _sessionDao.value

  public override fun actionDao(): ActionsAndStatsDao = _actionsAndStatsDao.value

  public override fun achievementProgressDao(): AchievementProgressDao = _achievementProgressDao.value

  public override fun achievementMetaDao(): AchievementMetaDao = _achievementMetaDao.value

  public override fun bugsAndFeedbacksDao(): BugsAndFeedbacksDao = _bugsAndFeedbacksDao.value

  public override fun pendingSyncMutationDao(): PendingSyncMutationDao = _pendingSyncMutationDao.value
}
