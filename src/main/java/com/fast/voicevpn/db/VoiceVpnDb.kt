/*
 * Declares the Room database: its nine entity tables, schema version 6, and one abstract accessor
 * per DAO. DBManager builds it with migrations that end at version 6, so any change to a listed
 * entity's columns needs the version raised and a matching migration added there.
 */
package com.fast.voicevpn.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.fast.voicevpn.db.dao.AchievementMetaDao
import com.fast.voicevpn.db.dao.AchievementProgressDao
import com.fast.voicevpn.db.dao.ActionsAndStatsDao
import com.fast.voicevpn.db.dao.BugsAndFeedbacksDao
import com.fast.voicevpn.db.dao.CreditEventDao
import com.fast.voicevpn.db.dao.PendingSyncMutationDao
import com.fast.voicevpn.db.dao.ServerDao
import com.fast.voicevpn.db.dao.SessionDao
import com.fast.voicevpn.db.dao.StateDao
import com.fast.voicevpn.db.entity.AchievementMeta
import com.fast.voicevpn.db.entity.AchievementProgress
import com.fast.voicevpn.db.entity.Action
import com.fast.voicevpn.db.entity.BugsAndFeedbacks
import com.fast.voicevpn.db.entity.CreditEvent
import com.fast.voicevpn.db.entity.PendingSyncMutation
import com.fast.voicevpn.db.entity.Server
import com.fast.voicevpn.db.entity.Session
import com.fast.voicevpn.db.entity.State

/**
 * Raising version needs a migration from 6 to the new number registered in DBManager.init, or
 * upgraded installs cannot open.
 */
@Database(
    entities = [PendingSyncMutation::class, Server::class, State::class, Session::class, Action::class, AchievementProgress::class, AchievementMeta::class, BugsAndFeedbacks::class, CreditEvent::class],
    version = 6,
)
abstract class VoiceVpnDb : RoomDatabase() {

    /**
     * Room supplies these bodies; DBManager exposes each one as a property.
     */
    abstract fun serverDao(): ServerDao
    abstract fun stateDao(): StateDao
    abstract fun sessionDao(): SessionDao
    abstract fun actionDao(): ActionsAndStatsDao
    abstract fun achievementProgressDao(): AchievementProgressDao
    abstract fun achievementMetaDao(): AchievementMetaDao
    abstract fun bugsAndFeedbacksDao(): BugsAndFeedbacksDao
    abstract fun creditEventDao(): CreditEventDao
    abstract fun pendingSyncMutationDao(): PendingSyncMutationDao
}
