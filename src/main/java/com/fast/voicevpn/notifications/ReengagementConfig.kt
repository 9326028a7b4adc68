/*
 * Parses the bundled re-engagement JSON asset into one process-wide config held in an atomic
 * reference. getInstance returns null until a load has succeeded.
 */
package com.fast.voicevpn.notifications

import android.content.Context
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
data class ReengagementConfig(
    val meta: Meta,
    val stages: List<Stage>
) {
    companion object {
        private val _instance = AtomicReference<ReengagementConfig?>(null)
        fun getInstance(): ReengagementConfig? = _instance.get()

        fun load(context: Context) {
            // After a successful load, later calls return here without reading the asset again.
            if (_instance.get() != null) return

            try {
                val jsonString = context.assets.open("reengagement_notifications.json")
                    .bufferedReader()
                    .use { it.readText() }

                // Keys in the JSON that Meta, Stage or this class do not declare are skipped
                // instead of failing the decode.
                val json = Json { ignoreUnknownKeys = true }
                val config = json.decodeFromString<ReengagementConfig>(jsonString)

                _instance.set(config)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
