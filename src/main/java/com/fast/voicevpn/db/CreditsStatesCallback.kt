/*
 * Seeds the credit ledger with one opening row inside its own transaction, overriding the seed
 * hook of SeedingCallback.
 */
package com.fast.voicevpn.db

import androidx.sqlite.db.SupportSQLiteDatabase

class CreditsStatesCallback : SeedingCallback() {

    override fun seed(db: SupportSQLiteDatabase) {
        // Run inside a transaction for atomicity
        db.beginTransaction()
        try {
            // delta and balance_after are both 6, so the row reads as a move from 0 to 6;
            // dedup_key and payload_json stay NULL.
            db.execSQL(
                sql = """
                INSERT INTO credit_events (timestamp, delta, balance_after, category, kind, origin, dedup_key, payload_json)
                VALUES (?, ?, ?, ?, ?, ?, NULL, NULL)
            """.trimIndent(),
                bindArgs = arrayOf<Any?>(
                    System.currentTimeMillis(),
                    6,
                    6,
                    "system",
                    "welcome_bonus",
                    "db_seed"
                )
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
