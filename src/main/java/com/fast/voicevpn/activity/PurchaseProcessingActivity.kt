/*
 * Shows the purchase-processing screen, which reads the current purchasing state from this
 * activity through a provider lambda. On creation, a coroutine loads the stored "purchasing_state"
 * row on the IO dispatcher and then sets the screen content on the main thread. When the screen
 * reports it is done, the activity finishes. One second later it resets the state to 0, both in
 * memory and in the database.
 */
package com.fast.voicevpn.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.fast.voicevpn.component.PurchaseProcessingScreen
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.dao.StateDao
import com.fast.voicevpn.db.entity.State
import com.fast.voicevpn.helper.EdgeToEdgeHelper
import com.fast.voicevpn.ui.VoiceVpnTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PurchaseProcessingActivity : ComponentActivity() {
    /**
     * Written from IO-dispatcher coroutines and read by the screen's provider on the main thread,
     * so writes need to be visible across threads.
     */
    @Volatile
    private var purchasingState: Int = 0

    companion object {
        fun updatePurchasingState(newState: Int) {
        }
    }

    private val stateDao: StateDao by lazy {
        DBManager.stateDao
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EdgeToEdgeHelper.apply(this)

        // Load initial state from database, then show the screen with it
        lifecycleScope.launch(Dispatchers.IO) {
            val stateEntity = stateDao.get("purchasing_state")
            // A missing row or a null intValue yields 0; the stored Long is narrowed to Int.
            purchasingState = stateEntity?.intValue?.toInt() ?: 0
            withContext(Dispatchers.Main) {
                setContent {
                    VoiceVpnTheme {
                        PurchaseProcessingScreen(
                            stateProvider = { purchasingState },
                            onDone = { handleDone() }
                        )
                    }
                }
            }
        }

        // On first creation, the screen appears at once with the default 0 and is replaced once
        // the load finishes. After recreation, nothing is shown until the load completes.
        if (savedInstanceState == null) {
            setContent {
                VoiceVpnTheme {
                    PurchaseProcessingScreen(
                        stateProvider = { purchasingState },
                        onDone = { handleDone() }
                    )
                }
            }
        }
    }

    private fun handleDone() {
        finish()
        // Reset state after a delay, outside lifecycleScope: finish() ends that scope before the
        // delay is over.
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            kotlinx.coroutines.delay(1000)
            purchasingState = 0
            // Persisting 0 under the same key means the next load reads the reset state.
            stateDao.insert(State(key = "purchasing_state", intValue = 0L))
        }
    }
}
