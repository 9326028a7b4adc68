/*
 * Shows a modal bottom sheet in which the user picks a VPN server, and turns country codes into
 * flag emoji for the rows. ServersBottomSheet shows either a spinner or a scrolling list,
 * depending on isLoading. The list always starts with an "Automatic" entry, a placeholder Server
 * with id 0, followed by the given servers minus any with id 0. Each row is drawn by ServerRowItem
 * and hands its Server back through onServerSelected. Closing the sheet is reported through
 * onDismiss; the sheet keeps no state of its own.
 */
package com.fast.voicevpn.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.fast.voicevpn.R
import com.fast.voicevpn.db.entity.Server

import java.util.Locale

/**
 * This composable builds a modal bottom sheet which lets the user to select a server from a list.
 *
 * @param servers The list of servers to display.
 * @param isLoading True if the servers are being loaded.
 * @param onServerSelected The callback which notifies of the server selected by the user.
 * @param onDismiss The callback which notifies of the bottom sheet dismissal.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServersBottomSheet(
    servers: List<Server>,
    isLoading: Boolean,
    onServerSelected: (Server) -> Unit,
    onDismiss: () -> Unit
) {
    // Dismissal by swipe or scrim tap goes straight to onDismiss, so the caller decides whether
    // the sheet stays shown. The semantics modifier gives the sheet a fixed content description
    // that lookups by description can match.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.semantics { contentDescription = "servers_sheet" },
        containerColor = colorResource(R.color.background),
        contentColor = colorResource(R.color.text_color),
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // fillMaxHeight(0.8f) caps the content at 80% of the available height, so the weighted
        // area below the header gets whatever remains after the title row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dimensionResource(R.dimen.padding))
                .fillMaxHeight(0.8f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        vertical = dimensionResource(R.dimen.padding),
                        horizontal = dimensionResource(R.dimen.padding_large)
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This spacer and the one after the title have equal weight, so they split the
                // free width and centre the title in the row.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.choose_server),
                    modifier = Modifier.padding(horizontal = dimensionResource(R.dimen.padding)),
                    style = MaterialTheme.typography.titleLarge,
                    color = colorResource(R.color.text_color),
                )
                Spacer(modifier = Modifier.weight(1f))
            }

            // While loading, the list is not composed at all, so the Automatic entry cannot be
            // chosen until isLoading is false.
            if (isLoading) {
                // weight(1f) makes the box fill the height left under the title, so the spinner is
                // centred in that area rather than at the top.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                ) {
                    // The Automatic entry is composed even when servers is empty, so the user
                    // always has at least one choice.
                    item {
                        // countryCode is empty here, so countryCodeToEmoji returns the globe. The
                        // Server passed to onServerSelected uses id 0, which callers can check to
                        // tell automatic choice apart from a real server.
                        ServerRowItem(
                            name = stringResource(R.string.automatic_server_choice),
                            countryCode = "",
                            latencyMs = null,
                            onClick = {
                                onServerSelected(
                                    Server(
                                        id = 0L,
                                        name = "Automatic",
                                        hostname = "",
                                        countryCode = "",
                                        vlessLink = ""
                                    )
                                )
                            }
                        )
                    }

                    // Servers with id 0 are dropped so that none can collide with the Automatic
                    // placeholder. The remaining ids become LazyColumn keys, which must be unique
                    // within the list.
                    val validServers = servers.filter { it.id != 0L }
                    // An empty list after filtering, including one where every server had id 0,
                    // shows the no-server message below the Automatic row.
                    if (validServers.isEmpty()) {
                        item {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 20.dp),
                                horizontalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    text = stringResource(R.string.no_server_available),
                                    color = colorResource(R.color.text_color)
                                )
                            }
                        }
                    } else {
                        // Keying by id lets Compose keep each row's state with its server when the
                        // list is reordered or refreshed.
                        items(
                            items = validServers,
                            key = { it.id }
                        ) { server ->
                            ServerRowItem(
                                name = server.name,
                                countryCode = server.countryCode,
                                latencyMs = server.lastLatencyMs,
                                onClick = { onServerSelected(server) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * This composable builds a row item for a server in the server selection list.
 *
 * @param name The name of the server.
 * @param countryCode The country code in ISO Alpha 2 format.
 * @param latencyMs The ping latency.
 * @param onClick The callback invoked when the user clicks the row.
 */
@Composable
private fun ServerRowItem(
    name: String,
    countryCode: String,
    latencyMs: Int?,
    onClick: () -> Unit
) {
    // The whole column is clickable, so a tap on the divider or on the padding also selects the
    // row. Its content description includes the name, so rows with the same name share one
    // description.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "server_item_$name" }
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The divider is drawn above each row, so one also separates the first row from the
        // header.
        HorizontalDivider(
            color = colorResource(R.color.light_glowing)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = dimensionResource(R.dimen.padding_large),
                    vertical = dimensionResource(R.dimen.padding),
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A long name is cut to one line with an ellipsis, and the flag stays in front. For
            // example, code "DE" and name "Frankfurt" give the German flag, then a space, then
            // "Frankfurt".
            Text(
                text = "${countryCodeToEmoji(countryCode)} $name",
                color = colorResource(R.color.text_color),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/**
 * This function converts an ISO 3166-1 alpha-2 country code to a flag emoji string (e.g. "US" to "🇺🇸").
 *
 * @param countryCode The 2-letter country code.
 * @return The flag emoji for the country code, or a globe icon if the code is not two characters long.
 */
fun countryCodeToEmoji(countryCode: String): String {
    // Only the length is checked, so an empty code, as used by the Automatic entry, falls back to
    // the globe.
    if (countryCode.length != 2) {
        return "🌐"
    }

    // Locale.US keeps uppercasing free of locale-specific rules, so the letters always map to the
    // ASCII range A to Z.
    val code = countryCode.uppercase(Locale.US)
    // 0x1F1E6 is the Unicode regional indicator for A, and 0x41 is ASCII 'A'. Each letter moves by
    // the same distance from A into the regional indicator block.
    val flagOffset = 0x1F1E6
    val asciiOffset = 0x41

    // For "US", 'U' is 0x55, and 0x55 - 0x41 + 0x1F1E6 = 0x1F1FA, the regional indicator for U.
    val firstChar = Character.codePointAt(code, 0) - asciiOffset + flagOffset
    // 'S' is 0x53, which gives 0x1F1F8. Together with 0x1F1FA this pair shows as the US flag.
    val secondChar = Character.codePointAt(code, 1) - asciiOffset + flagOffset

    // Each code point lies above the 16-bit range, so toChars returns a surrogate pair, and the
    // result is four UTF-16 chars long.
    return String(Character.toChars(firstChar)) + String(Character.toChars(secondChar))
}
