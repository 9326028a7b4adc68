/*
 * Shows a warning dialog about a problem with the named server, then switches automatically after
 * a ten-second countdown unless the user acts first. One countdown state drives the message, an
 * animated progress bar and a seconds label, so all three update on each tick. Buttons let the
 * user switch at once or disconnect. Back or an outside tap calls onDismiss, and the caller
 * decides whether to stop showing the dialog.
 */
package com.fast.voicevpn.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fast.voicevpn.R
import kotlinx.coroutines.delay

@Composable
fun ServerProblemDialog(
    serverName: String,
    onSwitchNow: () -> Unit,
    onDisconnect: () -> Unit,
    onDismiss: () -> Unit
) {

    // Starts at 10 and survives recomposition through remember, so it goes back to 10 only when
    // the dialog leaves composition and is shown again.
    var countdown by remember { mutableStateOf(10) }
    // Maps the remaining seconds to a fraction (7 gives 0.7), animated between ticks so the bar
    // slides rather than jumps.
    val progress by animateFloatAsState(
        targetValue = countdown / 10f,
        label = "countdown_progress"
    )

    // Counts down once per second and switches automatically when it reaches zero
    LaunchedEffect(Unit) {
        // The Unit key starts this loop once per entry into composition. Ten one-second ticks take
        // countdown from 10 to 0, and leaving composition cancels the loop before it can switch.
        while (countdown > 0) {
            delay(1000)
            countdown--
        }
        if (countdown == 0) {
            // Calls the same callback as the confirm button.
            onSwitchNow()
        }
    }

    // The dialog does not hide itself; it stays visible as long as the caller keeps composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colorResource(R.color.background),
        titleContentColor = colorResource(R.color.text_color),
        textContentColor = colorResource(R.color.text_color),
        icon = {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null
            )
        },
        title = {
            Text(text = "Server Problem")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Gets serverName and the current countdown as format arguments, so the message is
                // rebuilt every second.
                Text(
                    text = stringResource(R.string.server_problem_message, serverName, countdown),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )

                // The lambda form reads the animated value while drawing.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )

                // Reads countdown directly, so the number steps in whole seconds while the bar
                // animates smoothly.
                Text(
                    text = "$countdown seconds remaining",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        confirmButton = {
            ActionButton(
                text = stringResource(R.string.server_problem_switch_now),
                type = ActionButtonType.PrimaryFullWidth,
                onClick = onSwitchNow
            )

        },
        dismissButton = {
            ActionButton(
                text = stringResource(R.string.server_problem_disconnect),
                type = ActionButtonType.SecondaryFullWidth,
                onClick = onDisconnect
            )

        }
    )
}
