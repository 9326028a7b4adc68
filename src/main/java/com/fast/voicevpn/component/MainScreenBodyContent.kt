/*
 * Builds the VPN app's main screen body as a callable object: the constructor takes the caller's
 * state holders, callbacks and a coroutine scope, and invoke draws the screen inside the given
 * padding. Layers inside one Box are ordered by z-index: a hidden ad anchor, the globe, the main
 * column, then two banners. The server row, the big VPN button and the activity row share one
 * credit-gated connect path, onCreditsClick, which sets isConnecting before calling onToggleVpn.
 * isConnecting is written here and by two LaunchedEffects, and its value picks the status the
 * button shows.
 */
package com.fast.voicevpn.component

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Games
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import com.fast.voicevpn.R
import com.fast.voicevpn.activity.AchievementsActivity
import com.fast.voicevpn.activity.CreditsActivity
import com.fast.voicevpn.ads.AdsProvider
import com.fast.voicevpn.db.dao.CreditEventDao
import com.fast.voicevpn.db.entity.Server
import com.fast.voicevpn.helper.DialoguesHelper
import com.fast.voicevpn.service.TProxyService
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own: the MutableState parameters belong to the caller, so writes here to
 * isConnecting and showServersSheet reach everyone reading them. isRunning and
 * notificationPermissionGranted are plain values fixed for the life of this instance.
 */
class MainScreenBodyContent(
  private val notificationPermissionGranted: Boolean,
  private val onEnableNotifications: () -> Unit,
  private val isRunning: Boolean,
  private val isOffline: MutableState<Boolean>,
  private val context: Context,
  private val onToggleVpn: () -> Unit,
  private val credits: State<Int?>,
  private val onOpenStats: (Boolean) -> Unit,
  private val selectedServer: MutableState<Server?>,
  private val isConnecting: MutableState<Boolean>,
  private val showServersSheet: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val creditEventDao: CreditEventDao
) {
  @Composable
  operator fun invoke(paddingValues: PaddingValues) {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(colorResource(id = R.color.background))
        .padding(paddingValues)
    ) {
      // Hidden preload anchor for custom ads, drawn beneath the content.
      CustomAdsPreloadAnchor(
        modifier = Modifier
          .align(Alignment.TopStart)
          .zIndex(-1f)
      )

      // Shown only on Android 13 (TIRAMISU) and later, where posting notifications needs a runtime
      // permission; on older versions it stays hidden whatever the grant flag says. At zIndex 3 it
      // draws over the offline banner (2) when both are visible.
      PermissionStatusBanner(
        visible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationPermissionGranted,
        message = "Notifications are required for VPN apps to function",
        actionLabel = "Turn on",
        onAction = onEnableNotifications,
        modifier = Modifier
          .fillMaxWidth()
          .align(Alignment.TopCenter)
          .zIndex(3f)
      )
      OfflineBanner(
        visible = isOffline.value,
        modifier = Modifier
          .fillMaxWidth()
          .align(Alignment.TopCenter)
          .zIndex(2f)
      )

      // At zIndex 0 the globe sits under the content column (1) but above the ad anchor (-1).
      GlobeAnimation(
        isConnected = isRunning,
        modifier = Modifier
          .fillMaxWidth()
          .align(Alignment.TopCenter)
          .zIndex(0f)
      )

      Column(
        modifier = Modifier
          .fillMaxSize()
          .padding(horizontal = dimensionResource(R.dimen.padding), vertical = 0.dp)
          .zIndex(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding)))

        // Keyed on isRunning so the branch is rebuilt when the state flips. isConnecting and
        // showServersSheet are MutableState objects read at click time, so they need no key.
        val onVpnClick: () -> Unit = remember(isRunning, context, onToggleVpn) {
          {
            // While connected, a tap on the server row asks for confirmation; only on confirm is
            // the tunnel toggled and the server sheet reopened so another server can be picked. If
            // context is not an Activity, the tap does nothing while connected.
            if (isRunning) {
              val activity = context as? Activity
              if (activity != null) {
                DialoguesHelper.showDisconnectVpnDialog(activity) {
                  isConnecting.value = false
                  onToggleVpn()
                  showServersSheet.value = true
                }
              }
            } else {
              // While disconnected the row only opens the sheet; starting the tunnel is left to
              // the VPN button.
              showServersSheet.value = true
            }
          }
        }

        // Restarts on every change of isRunning, cancelling the previous run, so connectingTimeout
        // always gets the current flag.
        LaunchedEffect(isRunning) { connectingTimeout(isRunning, isConnecting) }

        // 🔥 VPN state sync
        LaunchedEffect(isConnecting.value, isRunning) { if (isRunning) resetConnecting(isConnecting) }

        // Connecting wins over running: isConnecting true with isRunning true shows Connecting
        // until the sync effect clears the flag; both false gives Disconnected.
        var status = VpnStatus.Disconnected
        if (isConnecting.value) {
          status = VpnStatus.Connecting
        } else if (isRunning) {
          status = VpnStatus.Connected
        }

        // credits is keyed as the State object, not its value, so the lambda survives count
        // changes and reads credits.value at click time; a null count counts as 0.
        val onCreditsClick: () -> Unit = remember(credits, context, onToggleVpn) {
          {
            // Fewer than 3 credits means an ad first. Trace: 5 credits connects at once; 2 credits
            // with the ad cut short still connects; 1 credit with the ad cut short shows the
            // insufficient-credits dialog; any count connects after a fully watched ad.
            if ((credits.value ?: 0) < 3) {
              val activity = context as? Activity
              if (activity != null) {
                AdsProvider.instance.showAds(activity, true) { fullyWatched ->
                  if (!fullyWatched) {
                    // Read again inside the callback, so the balance after the ad, not the one at
                    // the tap, decides.
                    if ((credits.value ?: 0) < 2) {
                      DialoguesHelper.showInsufficientCreditsDialog(activity)
                    } else {
                      isConnecting.value = true
                      onToggleVpn()
                    }
                  } else {
                    isConnecting.value = true
                    onToggleVpn()
                  }
                }
              }
            } else {
              isConnecting.value = true
              onToggleVpn()
            }
          }
        }

        val onVpnButtonClick: () -> Unit = remember(isRunning, onToggleVpn, context, onCreditsClick) {
          {
            // Order matters: a running tunnel is toggled off first; a start still in progress
            // (connecting, not running) is cancelled by stopping TProxyService directly instead of
            // toggling; only when idle does the tap go through the credit check.
            when {
              isRunning -> {
                isConnecting.value = false
                onToggleVpn()
              }

              isConnecting.value -> {
                isConnecting.value = false
                TProxyService.stop(context)
              }

              else -> onCreditsClick()
            }
          }
        }

        ServerSelect(
          selectedServer = selectedServer.value,
          modifier = Modifier.fillMaxWidth(),
          onClick = onVpnClick
        )

        VpnButton(
          status = status,
          onClick = onVpnButtonClick,
          modifier = Modifier.align(Alignment.CenterHorizontally)
        )

        // While connected this opens stats with true; otherwise it starts the credit-gated
        // connect. The Stats button below passes false.
        val onIndicatorClick: () -> Unit = remember(isRunning, onOpenStats, onCreditsClick) {
          {
            if (isRunning) {
              onOpenStats(true)
            } else {
              onCreditsClick()
            }
          }
        }
        ActivityIndicationRow(
          active = isRunning,
          onClick = onIndicatorClick
        )

        HorizontalDivider(
          color = colorResource(R.color.light_glowing)
        )

        // weight(1f) hands this column the height left under the fixed top part, giving
        // verticalScroll a bounded area to scroll in.
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding)))

          PairOfSquareButtons(
            leftLabel = stringResource(R.string.achievements),
            leftIcon = Icons.Default.EmojiEvents,
            onLeftButtonClick = remember(context) {
              { context.startActivity(Intent(context, AchievementsActivity::class.java)) }
            },
            rightLabel = stringResource(R.string.stats),
            rightIcon = Icons.AutoMirrored.Filled.ShowChart,
            onRightButtonClick = remember(onOpenStats) { { onOpenStats(false) } },
          )

          Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding)))

          ActionButton(
            text = stringResource(R.string.free_credits),
            leadingIcon = Icons.Default.AddBox,
            type = ActionButtonType.PrimaryFullWidth,
            onClick = remember(context) {
              {
                val activity = context as? Activity
                if (activity != null) {
                  // No callback is passed, so watching an ad here never starts a connection.
                  AdsProvider.instance.showAds(activity)
                }
              }
            },
          )

          Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding)))

          ActionButton(
            text = stringResource(R.string.buy_credits),
            leadingIcon = Icons.Default.MonetizationOn,
            type = ActionButtonType.PrimaryFullWidth,
            onClick = remember(context) {
              {
                context.startActivity(Intent(context, CreditsActivity::class.java).apply {
                  putExtra("scrollToSubscription", true)
                })
              }
            }
          )

          Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding)))

          PairOfSquareButtons(
            leftLabel = stringResource(R.string.games),
            leftIcon = Icons.Default.Games,
            onLeftButtonClick = remember(context, scope) {
              {
                val url = context.getString(R.string.url_games)
                // Each button passes its own origin and achievement metric, which keeps the
                // games and quizzes records apart.
                val origin = "games_button"
                val achievementMetric = "games_played"
                // Both buttons hand over the same constructor scope and creditEventDao; only url,
                // origin and metric differ.
                openExternalGameQuiz(
                  context,
                  scope,
                  creditEventDao,
                  url,
                  origin,
                  achievementMetric
                )
              }
            },
            rightLabel = stringResource(R.string.quizzes),
            rightIcon = Icons.Default.Quiz,
            onRightButtonClick = remember(context, scope) {
              {
                val url = context.getString(R.string.url_quizzes)
                val origin = "quizzes_button"
                val achievementMetric = "quizzes_completed"
                openExternalGameQuiz(
                  context,
                  scope,
                  creditEventDao,
                  url,
                  origin,
                  achievementMetric
                )
              }
            },
          )

          // Keeps padding under the last row when scrolled to the bottom.
          Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding)))
        }
      }
    }
  }
}
