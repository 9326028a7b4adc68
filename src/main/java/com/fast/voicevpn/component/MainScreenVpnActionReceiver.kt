/*
 * Turns two broadcast actions into main-screen state changes. A disconnect toggles the VPN through
 * onToggleVpn. A reconnect looks up a server by the name carried in the intent, stores it in
 * selectedServer and then calls onServerChanged. The receiver keeps no state of its own:
 * everything it reads or changes comes in through its constructor.
 */
package com.fast.voicevpn.component

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import com.fast.voicevpn.db.dao.ServerDao
import com.fast.voicevpn.db.entity.Server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainScreenVpnActionReceiver(
    private val scope: CoroutineScope,
    private val isRunning: Boolean,
    private val onToggleVpn: () -> Unit,
    private val serverDao: ServerDao,
    private val onServerChanged: () -> Unit,
    private val selectedServer: MutableState<Server?>
) : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Any other action falls through the when and does nothing.
        when (intent.action) {
            "com.fast.voicevpn.ACTION_DISCONNECT_VPN" -> {
                // isRunning is fixed when the receiver is built, so this checks that snapshot, not
                // the live state.
                if (isRunning) {
                    onToggleVpn()
                }
            }
            "com.fast.voicevpn.ACTION_RECONNECT_VPN" -> {
                // A reconnect intent without a server name is ignored.
                val name = intent.getStringExtra("new_server_name")
                if (name != null) {
                    // Look the server up off the main thread, then apply it on the main thread.
                    scope.launch(Dispatchers.IO) {
                        // Whatever getByName returns is stored as the new selection.
                        val server = serverDao.getByName(name)
                        withContext(Dispatchers.Main) {
                            // The selection is set before onServerChanged runs, so the callback
                            // sees the new server.
                            selectedServer.value = server
                            onServerChanged()
                        }
                    }
                }
            }
        }
    }
}
