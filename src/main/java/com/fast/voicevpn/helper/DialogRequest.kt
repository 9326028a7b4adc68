/*
 * Holds a dialog type, a weakly held activity and optional arguments, empty by default.
 */
package com.fast.voicevpn.helper

import android.app.Activity
import java.lang.ref.WeakReference

internal data class DialogRequest(
    val type: AppDialogType,
    val activityRef: WeakReference<Activity>,
    val args: Map<String, Any?> = emptyMap()
)
