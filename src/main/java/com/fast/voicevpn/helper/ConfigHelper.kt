/*
 * Parses a JSON config string and, when tproxy hotspot or tethering is enabled in the settings,
 * removes the listen key from every object in the inbounds array; toString returns the result
 * indented by four spaces.
 */
package com.fast.voicevpn.helper

import com.fast.voicevpn.Settings
import org.json.JSONObject

class ConfigHelper(
    settings: Settings,
    base: String
) {
    private val base = JsonHelper.makeObject(base)

    init {
        if (settings.tproxyHotspot || settings.tproxyTethering) sharedInbounds()
    }

    override fun toString(): String = base.toString(4)

    private fun sharedInbounds() {
        JsonHelper.getArray(base, "inbounds").let { ins ->
            for (i in 0 until ins.length()) ins.get(i).let { item ->
                if (item is JSONObject && item.has("listen")) {
                    item.remove("listen")
                    // Entries that are not objects, or have no listen key, keep their place
                    // unchanged.
                    ins.put(i, item)
                }
            }

            base.put("inbounds", ins)
        }
    }
}
