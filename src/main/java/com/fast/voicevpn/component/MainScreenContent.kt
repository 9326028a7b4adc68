/*
 * Builds the main screen: a half-transparent top bar with a drawer button and a credits button,
 * and a body drawn by MainScreenBodyContent. Nearly all state and callbacks come in as parameters
 * and go straight on to the body. This composable uses only scope and drawerState to open the
 * drawer, context to start the credits screen, and credits to show the balance. A null credit
 * count shows as 0. The drawer button appears only when the drawer is not permanent, since a
 * permanent drawer is always visible and needs no toggle.
 */
package com.fast.voicevpn.component

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import com.fast.voicevpn.R
import com.fast.voicevpn.activity.CreditsActivity
import com.fast.voicevpn.db.dao.CreditEventDao
import com.fast.voicevpn.db.entity.Server
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * TopAppBar belongs to the experimental Material3 API, so the opt-in is required for this call to
 * compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreenContent(
    isPermanentDrawer: Boolean,
    scope: CoroutineScope,
    drawerState: DrawerState,
    context: Context,
    credits: State<Int?>,
    notificationPermissionGranted: Boolean,
    onEnableNotifications: () -> Unit,
    isRunning: Boolean,
    isOffline: MutableState<Boolean>,
    onToggleVpn: () -> Unit,
    onOpenStats: (Boolean) -> Unit,
    selectedServer: MutableState<Server?>,
    isConnecting: MutableState<Boolean>,
    showServersSheet: MutableState<Boolean>,
    creditEventDao: CreditEventDao,
) {
    // MainScreenBodyContent returns a function of the Scaffold content's PaddingValues, which the
    // content lambda calls with it. Its arguments are passed by position, so any change to that
    // function's parameter order must be matched at this call.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    if (!isPermanentDrawer) {
                        // drawerState.open() is a suspending call that runs while the drawer
                        // animates, so the click handler launches it in the given scope.
                        IconButton(
                            onClick = { scope.launch { drawerState.open() } }
                        ) {
                            CustomIcon(
                                drawable = R.drawable.ic_drawer, contentDescription = null,
                                modifier = Modifier
                            )
                        }
                    }
                },
                actions = {
                    CreditsButton(
                        credits = credits.value ?: 0,
                        modifier = Modifier.padding(
                            end = dimensionResource(R.dimen.padding)
                        ),
                        onClick = remember(context) {
                            {
                                // The click lambda is remembered per context, so CreditsButton
                                // gets the same onClick across recompositions until the context
                                // changes.
                                context.startActivity(
                                    Intent(
                                        context, CreditsActivity::class.java
                                    )
                                )
                            }
                        })
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colorResource(R.color.background)
                        .copy(alpha = 0.5f),
                    navigationIconContentColor = colorResource(R.color.text_color),
                    titleContentColor = colorResource(R.color.text_color)
                )
            )
        },
        content = { MainScreenBodyContent(
            notificationPermissionGranted,
            onEnableNotifications,
            isRunning,
            isOffline,
            context,
            onToggleVpn, credits,
            onOpenStats,
            selectedServer,
            isConnecting,
            showServersSheet,
            scope,
            creditEventDao
        )(it) }
    )
}
