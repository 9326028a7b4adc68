/*
 * Tracks achievement progress. Each record call loads the achievement definitions from the bundled
 * achievements.json once, keeps only those whose metric matches the given key, and writes one
 * AchievementProgress row per match through the DAO on the IO dispatcher. Counter progress is
 * stored as a JSON object with a "current" field, while boolean keys unlock at once. A
 * notification is posted on the main dispatcher only when an achievement goes from locked to
 * unlocked, judged by unlockedAt being nonzero.
 */
package com.fast.voicevpn.achievement

import android.content.Context
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.AchievementProgress
import com.fast.voicevpn.notifications.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.math.max

object AchievementTracker {
    /**
     * Empty means not loaded yet, and a failed load also leaves it empty, so the next call tries
     * to read the asset again.
     */
    private var cachedDefinitions: List<AchievementDefinition> = emptyList()

    suspend fun recordCounter(context: Context, metric: String, delta: Int = 1) {
        val definitions = ensureDefinitions(context).filter { it.metric == metric }
        if (definitions.isEmpty()) return
        withContext(Dispatchers.IO) {
            val dao = DBManager.achievementProgressDao
            for (definition in definitions) {
                val current = dao.getById(definition.id)
                val currentValue = current?.extraJson?.let {
                    extractCurrentValue(it)
                } ?: 0
                // Floored at zero, so a negative delta can lower progress but never below zero: a
                // stored 2 with delta -5 saves 0.
                val newValue = max(currentValue + delta, 0)
                val completed = newValue >= definition.target
                val wasUnlocked = current?.unlockedAt ?: 0L != 0L
                // Keeps the first unlock time once set. For example, with target 5, stored 4 and
                // delta 1, newValue is 5 and wasUnlocked is false, so it is stamped now and a
                // notification follows.
                val unlockedAt = if (completed && !wasUnlocked) System.currentTimeMillis() else current?.unlockedAt ?: 0L
                dao.insert(
                    AchievementProgress(
                        achievementId = definition.id,
                        unlockedAt = unlockedAt,
                        extraJson = "{\"current\":$newValue}"
                    )
                )
                // Fires only on the locked-to-unlocked transition, so further increments past the
                // target stay silent.
                if (completed && !wasUnlocked) {
                    withContext(Dispatchers.Main) {
                        NotificationHelper.showAchievementUnlocked(context, definition.title, definition.reward?.credits ?: 0)
                    }
                }
            }
        }
    }

    suspend fun recordBoolean(context: Context, key: String) {
        val definitions = ensureDefinitions(context).filter { it.metric == key }
        if (definitions.isEmpty()) return
        withContext(Dispatchers.IO) {
            val dao = DBManager.achievementProgressDao
            val now = System.currentTimeMillis()
            for (definition in definitions) {
                val current = dao.getById(definition.id)
                val wasUnlocked = current?.unlockedAt ?: 0L != 0L
                // Always stamps the current time and stores the target as the count, so recording
                // the same key again overwrites the unlock time but notifies only the first time.
                dao.insert(
                    AchievementProgress(
                        achievementId = definition.id,
                        unlockedAt = now,
                        extraJson = "{\"current\":${definition.target}}"
                    )
                )
                if (!wasUnlocked) {
                    withContext(Dispatchers.Main) {
                        NotificationHelper.showAchievementUnlocked(context, definition.title, definition.reward?.credits ?: 0)
                    }
                }
            }
        }
    }

    private suspend fun ensureDefinitions(context: Context): List<AchievementDefinition> {
        // Fast path that skips IO once the definitions are loaded.
        if (cachedDefinitions.isNotEmpty()) return cachedDefinitions
        return withContext(Dispatchers.IO) {
            // Any failure, such as a missing asset, malformed JSON or a missing id, metric, target
            // or type, yields an empty list, so the record calls return without doing anything.
            runCatching {
                val raw = BufferedReader(InputStreamReader(context.assets.open("achievements.json"))).use { it.readText() }
                val jsonObj = JSONObject(raw)
                val arr = jsonObj.getJSONArray("achievements")
                val list = mutableListOf<AchievementDefinition>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        AchievementDefinition(
                            id = obj.getString("id"),
                            metric = obj.getString("metric"),
                            target = obj.getInt("target"),
                            type = obj.getString("type"),
                            title = obj.optString("title", ""),
                            reward = obj.optJSONObject("reward")?.let { r ->
                                RewardData(
                                    r.optInt("credits", 0),
                                    r.optInt("points", 0)
                                )
                            }
                        )
                    )
                }
                // Cached only after the whole array has parsed, so a partial list is never kept.
                cachedDefinitions = list
                list
            }.getOrElse { emptyList() }
        }
    }

    /**
     * Returns 0 for unparseable JSON or a missing "current" field, so a corrupt row restarts
     * counting from zero.
     */
    private fun extractCurrentValue(extra: String): Int {
        return runCatching {
            val json = JSONObject(extra)
            json.optInt("current", 0)
        }.getOrElse { 0 }
    }

    /**
     * Reset cached definitions.
     */
    fun reset() {
        // The next record call reads and parses the asset again.
        cachedDefinitions = emptyList()
    }
}
