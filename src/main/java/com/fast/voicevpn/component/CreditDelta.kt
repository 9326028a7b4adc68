/*
 * Turns a game or quiz opening into credits through the DAO and reports any grant to achievement
 * tracking.
 */
package com.fast.voicevpn.component

import android.content.Context
import com.fast.voicevpn.achievement.AchievementTracker
import com.fast.voicevpn.db.dao.CreditEventDao

/**
 * Records a games/quizzes opening for [origin] and returns the credits it granted: 1 for the
 * first opening of the day, 0 afterwards. A grant also advances the achievement [metric] and the
 * free-credits counter, as the no-ads games fallback does.
 */
internal suspend fun creditDelta(
    creditEventDao: CreditEventDao,
    origin: String,
    context: Context,
    metric: String
): Int {
    // Only the pair's second element, the credit count, is used here.
    val granted = creditEventDao.onGameQuizOpened(origin)
    // With 0 credits no achievement counter moves, so repeat openings on the same day leave both
    // counters unchanged.
    if (granted.second > 0) {
        AchievementTracker.recordCounter(context.applicationContext, metric, 1)
        AchievementTracker.recordCounter(context.applicationContext, "credits_earned_free", granted.second)
    }
    return granted.second
}
