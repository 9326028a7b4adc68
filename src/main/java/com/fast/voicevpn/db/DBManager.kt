/*
 * Holds the single Room database for the process and hands out its DAOs, a sync queue wrapper and
 * a shared stream of credit events. init or setTestDb must run before any accessor, because every
 * getter reads the lateinit db and throws UninitializedPropertyAccessException while it is unset.
 */
package com.fast.voicevpn.db

import android.content.Context
import androidx.room.Room
import com.fast.voicevpn.db.dao.AchievementMetaDao
import com.fast.voicevpn.db.dao.AchievementProgressDao
import com.fast.voicevpn.db.dao.ActionsAndStatsDao
import com.fast.voicevpn.db.dao.BugsAndFeedbacksDao
import com.fast.voicevpn.db.dao.CreditEventDao
import com.fast.voicevpn.db.dao.PendingSyncMutationDao
import com.fast.voicevpn.db.dao.ServerDao
import com.fast.voicevpn.db.dao.SessionDao
import com.fast.voicevpn.db.dao.StateDao
import com.fast.voicevpn.db.entity.CreditEvent
import com.fast.voicevpn.db.migrations.Migrations
import com.fast.voicevpn.db.sync.PowerSyncQueue
import kotlinx.coroutines.flow.MutableSharedFlow

object DBManager {

    lateinit var db: VoiceVpnDb
        private set

    fun init(context: Context) {
        if (::db.isInitialized) return // already initialized

        // Keeping the application context stops the singleton from holding the caller's
        // shorter-lived context.
        val appContext = context.applicationContext

        // The registered migrations chain 3 to 4 to 5 to 6, so only stored databases at version 3
        // or later have an upgrade path; the two seeding callbacks are added servers first, then
        // credits.
        db = Room.databaseBuilder(
            appContext,
            VoiceVpnDb::class.java,
            "vv-db"
        )
            .addMigrations(
                Migrations.MIGRATION_3_4,
                Migrations.MIGRATION_4_5,
                Migrations.MIGRATION_5_6,
            )
            .addCallback(SeedServersCallback(appContext))
            .addCallback(CreditsStatesCallback())
            .build()
    }

    /**
     * Replaces db unconditionally; once it is set, a later init call returns early and keeps this
     * instance.
     */
    fun setTestDb(testDb: VoiceVpnDb) {
        db = testDb
    }

    val creditEventDao: CreditEventDao get() = db.creditEventDao()
    val serverDao: ServerDao get() = db.serverDao()
    val stateDao: StateDao get() = db.stateDao()
    val sessionDao: SessionDao get() = db.sessionDao()
    val actionDao: ActionsAndStatsDao get() = db.actionDao()
    val achievementProgressDao: AchievementProgressDao get() = db.achievementProgressDao()
    val achievementMetaDao: AchievementMetaDao get() = db.achievementMetaDao()
    val bugsAndFeedbacksDao: BugsAndFeedbacksDao get() = db.bugsAndFeedbacksDao()

    val pendingSyncMutationDao: PendingSyncMutationDao get() = db.pendingSyncMutationDao()
    /**
     * Each read builds a new PowerSyncQueue over the pending-sync DAO.
     */
    val powerSyncQueue: PowerSyncQueue
        get() = PowerSyncQueue(pendingSyncMutationDao)

    /**
     * There is no replay, so events emitted with no collector are lost, and tryEmit fails once 10
     * values wait for a slow collector.
     */
    val creditEvents = MutableSharedFlow<CreditEvent>(extraBufferCapacity = 10)
}
