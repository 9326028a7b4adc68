/*
 * Runs a Quick Settings tile that shows and toggles the VPN state. onStartCommand takes an action
 * and label from intent extras, saves them in the "vpn_tile" preferences and applies them to the
 * tile. onStartListening reapplies the saved pair whenever the system starts listening to the
 * tile. onClick reads the tile's current state and starts or stops TProxyService. The saved
 * action/label pair is the only state that outlives a call, and it lets the tile recover its look
 * after it is rebound.
 */
package com.fast.voicevpn.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.edit
import com.fast.voicevpn.R
import com.fast.voicevpn.Settings

class VpnTileService : TileService() {

    private val settings: Settings by lazy { Settings(applicationContext) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to bind the tile so that onStartListening runs and qsTile becomes
        // usable.
        requestListeningState(this, ComponentName(this, VpnTileService::class.java))
        // Missing extras are stored as empty strings, and handleUpdate then leaves the tile
        // unchanged.
        val action = intent?.getStringExtra("action") ?: ""
        val label = intent?.getStringExtra("label") ?: ""
        sharedPref().edit {
            putString("action", action)
            putString("label", label)
        }
        handleUpdate(action, label)
        return START_STICKY
    }

    override fun onStartListening() {
        super.onStartListening()
        handleUpdate()
    }

    override fun onClick() {
        super.onClick()

        // direct is false only when tun2socks is on and transparentProxy is off.
        val direct = (!settings.tun2socks || settings.transparentProxy)

        val tile = qsTile ?: return
        // Only the active and inactive states act, so a click on an unavailable tile does nothing.
        when (tile.state) {
            Tile.STATE_ACTIVE -> TProxyService.stop(applicationContext)
            // check is true only when tun2socks is on and transparentProxy is off.
            Tile.STATE_INACTIVE -> TProxyService.start(applicationContext, check = !direct)
        }
    }

    private fun handleUpdate(newAction: String? = null, label: String? = null) {
        val pref = sharedPref()
        // Null arguments fall back to the saved values, and the "" default keeps the !! from
        // throwing.
        val action = newAction ?: pref.getString("action", "")!!
        val lastLabel = label ?: pref.getString("label", "")!!
        // For example, action "com.fast.voicevpn.VpnStop" with label "Home" sets the tile inactive
        // with the label "Home". An unknown action, or an empty action or label, changes nothing.
        if (action.isNotEmpty() && lastLabel.isNotEmpty()) {
            when (action) {
                "com.fast.voicevpn.VpnStart",
                "com.fast.voicevpn.NewConfig" -> updateTile(Tile.STATE_ACTIVE, lastLabel)

                "com.fast.voicevpn.VpnStop" -> updateTile(Tile.STATE_INACTIVE, lastLabel)
            }
        }
    }

    private fun updateTile(newState: Int, newLabel: String) {
        // qsTile is null while the tile is not bound, so the update is dropped.
        val tile = qsTile ?: return
        tile.state = newState
        tile.label = newLabel
        tile.icon = Icon.createWithResource(applicationContext, R.drawable.vpn_key)
        tile.updateTile()
    }

    private fun sharedPref() = getSharedPreferences("vpn_tile", Context.MODE_PRIVATE)
}
