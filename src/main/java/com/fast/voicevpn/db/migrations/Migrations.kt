/*
 * Holds the Room migrations that take the schema from version 3 to 6. Each object declares its
 * start and end version, and Room runs them in version order. Step 3→4 adds sync columns to eight
 * tables, step 4→5 creates the pending-mutation queue table, and step 5→6 adds a kind and a
 * payload to bugs_and_feedbacks.
 */
package com.fast.voicevpn.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migrations {

    /**
     * Every listed table must already exist at version 3, or its ALTER TABLE fails and so does the
     * whole migration.
     */
    val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            addSyncColumns(db, "credit_events")
            addSyncColumns(db, "servers")
            addSyncColumns(db, "states")
            addSyncColumns(db, "sessions")
            addSyncColumns(db, "actions")
            addSyncColumns(db, "achievement_progress")
            addSyncColumns(db, "achievements_meta")
            addSyncColumns(db, "bugs_and_feedbacks")
        }

        private fun addSyncColumns(db: SupportSQLiteDatabase, table: String) {
            db.execSQL("ALTER TABLE $table ADD COLUMN ps_remote_id TEXT")
            db.execSQL("ALTER TABLE $table ADD COLUMN ps_updated_at INTEGER")
            // SQLite only accepts a NOT NULL column added by ALTER TABLE if it has a default, so
            // existing rows start with 0 here.
            db.execSQL("ALTER TABLE $table ADD COLUMN ps_is_deleted INTEGER NOT NULL DEFAULT 0")
        }
    }

    val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // IF NOT EXISTS keeps this step from failing when the table is already present.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS pending_sync_mutations (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    table_name TEXT NOT NULL,
    local_ref TEXT,
    remote_id TEXT,
    operation TEXT NOT NULL,
    payload_json TEXT,
    created_at INTEGER NOT NULL,
    last_attempt_at INTEGER,
    attempt_count INTEGER NOT NULL DEFAULT 0
)"""
            )
        }
    }

    /**
     * Adds kind and payload_json to bugs_and_feedbacks; existing rows with a zero rating become bugs.
     */
    val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The default gives every existing row 'feedback' before the update below runs.
            db.execSQL("ALTER TABLE bugs_and_feedbacks ADD COLUMN kind TEXT NOT NULL DEFAULT 'feedback'")
            db.execSQL("ALTER TABLE bugs_and_feedbacks ADD COLUMN payload_json TEXT")
            // This must run after the kind column exists, so only rows rated 0 change to 'bug'.
            db.execSQL("UPDATE bugs_and_feedbacks SET kind = 'bug' WHERE rating = 0")
        }
    }
}
