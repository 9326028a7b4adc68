/*
 * Closes the given drawer; callers must be in a coroutine, because close suspends until the
 * animation ends.
 */
package com.fast.voicevpn.component

import androidx.compose.material3.DrawerState

/**
 * Closes unconditionally. DrawerState.close suspends until the drawer is closed or the animation
 * is cancelled.
 */
suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
