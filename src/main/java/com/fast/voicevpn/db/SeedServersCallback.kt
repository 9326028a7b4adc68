/*
 * Loads the bundled servers.json asset and inserts one servers row per array entry, all in a
 * single transaction, so one bad entry leaves no servers written.
 */
package com.fast.voicevpn.db

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import org.json.JSONArray

class SeedServersCallback(private val context: Context) : SeedingCallback() {

    override fun seed(db: SupportSQLiteDatabase) {
        // The asset is read and parsed before the transaction opens, so a missing file or a
        // non-array JSON fails before any write.
        val jsonText = context.assets.open("servers.json")
            .bufferedReader()
            .use { it.readText() }

        val array = JSONArray(jsonText)
        db.beginTransaction()
        try {
            // now is taken once, so every seeded row gets the same ps_updated_at.
            val now = System.currentTimeMillis()
            for (i in 0 until array.length()) {
                val entry = array.getJSONObject(i)
                // ps_remote_id is the entry's id if present, else its hostname: an entry with
                // hostname h1 and no id gets h1.
                val remoteId = entry.optString("id", entry.getString("hostname"))

                // hostname and vless_link are required and throw if absent; missing text fields
                // bind as empty strings and a missing updated_at as 0.
                db.execSQL(
                    """
                INSERT INTO servers (hostname, country_code, name, access_type, vless_link, last_latency_ms, updated_at, ps_remote_id, ps_updated_at, ps_is_deleted)
                VALUES (?, ?, ?, ?, ?, NULL, ?, ?, ?, 0)
                """.trimIndent(),
                    arrayOf<Any?>(
                        entry.getString("hostname"),
                        entry.optString("country_code"),
                        entry.optString("name"),
                        entry.optString("access_type"),
                        entry.getString("vless_link"),
                        entry.optLong("updated_at"),
                        remoteId,
                        now
                    )
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
