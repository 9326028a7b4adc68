package com.fast.voicevpn.achievement

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.room.Room
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.VoiceVpnDb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Shared set-up for the tests: a fresh database, a validated network, waiting on work. */
object TestEnv {

    fun freshDb(app: Application) {
        DBManager.setTestDb(
            Room.inMemoryDatabaseBuilder(app, VoiceVpnDb::class.java).allowMainThreadQueries().build()
        )
        AchievementTracker.reset()
    }

    fun validatedNetwork(app: Application) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Turns the main looper until cond holds (code under test hops between IO and Main). */
    fun until(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs a suspend block off the main thread while the main looper keeps turning. */
    fun <T> io(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        until { result.isCompleted }
        return runBlocking { result.await() }
    }
}
