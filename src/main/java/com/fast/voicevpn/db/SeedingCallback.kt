/*
 * Base class for Room callbacks that fill a fresh schema. Subclasses write the rows in seed. The
 * callback calls seed after onCreate, or on the next onOpen after a destructive migration.
 */
package com.fast.voicevpn.db

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Runs [seed] whenever Room builds the schema from nothing: on first creation, or on the open that
 * follows a destructive migration.
 */
abstract class SeedingCallback : RoomDatabase.Callback() {

    override fun onCreate(db: SupportSQLiteDatabase) {
        super.onCreate(db)
        seed(db)
    }

    // Room calls this between dropping the tables and creating them again, so the seed waits for onOpen.
    private var seedOnOpen = false

    override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
        super.onDestructiveMigration(db)
        seedOnOpen = true
    }

    override fun onOpen(db: SupportSQLiteDatabase) {
        super.onOpen(db)
        if (seedOnOpen) {
            // The flag is cleared before seeding, so later opens of the same database do not seed
            // again.
            seedOnOpen = false
            seed(db)
        }
    }

    protected abstract fun seed(db: SupportSQLiteDatabase)
}
