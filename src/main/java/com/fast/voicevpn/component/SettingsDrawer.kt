/*
 * Builds the app's side drawer in Compose: a fixed header with the logo and two callback buttons,
 * then a scrolling list of link rows, a share row and a footer. SettingsDrawer only wraps
 * SettingsDrawerContent in a ModalDrawerSheet and passes its two callbacks through. Every row goes
 * through SettingsLinkRow for layout. WebViewLinkRow turns a title and URL into a WebViewActivity
 * launch, and ShareWidgetRow builds a plain-text send intent. A Settings object is created from
 * the current context while composing and is handed only to FooterRow.
 */
package com.fast.voicevpn.component

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.fast.voicevpn.R
import com.fast.voicevpn.Settings
import com.fast.voicevpn.activity.WebViewActivity

@Composable
fun SettingsDrawer(
    onOpenBugReport: () -> Unit = {},
    onOpenFeedback: () -> Unit = {},
) {
    ModalDrawerSheet(
        drawerContainerColor = colorResource(R.color.background)
    ) {
        // Both callbacks have the same type () -> Unit and are passed by position, so swapping
        // them here would silently swap the bug-report and feedback actions.
        SettingsDrawerContent(onOpenBugReport, onOpenFeedback)
    }
}

@Composable
fun SettingsDrawerContent(
    onReportBug: () -> Unit = {},
    onGiveFeedback: () -> Unit = {},
) {
    val context = LocalContext.current
    // A new Settings instance is made each time this function recomposes; nothing else in this
    // function reads it besides FooterRow.
    val settings = Settings(context)

    // The header column stays put while the second column, given weight(1f), takes the remaining
    // height and scrolls, so the logo and buttons never scroll out of view.
    Column(modifier = Modifier
        .fillMaxWidth()
        .background(colorResource(R.color.background))) {
        // Header
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.background)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding_extra_large)))
            // A null contentDescription marks the logo as decorative, so accessibility services
            // skip it.
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(dimensionResource(R.dimen.logo_size))
            )

            // The left button is wired to bug reporting and the right button to feedback.
            PairOfSquareButtons(
                modifier = Modifier
                    .padding(horizontal = dimensionResource(R.dimen.padding_large)),
                leftLabel = stringResource(R.string.report_bug),
                leftIcon = Icons.Default.BugReport,
                onLeftButtonClick = onReportBug,
                rightLabel = stringResource(R.string.give_feedback),
                rightIcon = Icons.Default.Star,
                onRightButtonClick = onGiveFeedback,
            )

            Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding)))
            HorizontalDivider(
                color = colorResource(R.color.light_glowing)
            )
        }

        // Scrollable Content
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // WebView links
            WebViewLinkRow(stringResource(R.string.title_about), stringResource(R.string.subtitle_about), stringResource(R.string.url_about), context)

            // Each link row resolves its title, subtitle and URL from string resources and reuses
            // the context captured above rather than reading LocalContext again.
            WebViewLinkRow(stringResource(R.string.title_terms_conditions), stringResource(R.string.subtitle_terms), stringResource(R.string.url_terms), context)

            WebViewLinkRow(
                stringResource(R.string.title_privacy_policy),
                stringResource(R.string.subtitle_privacy),
                stringResource(R.string.url_privacy),
                context
            )

            WebViewLinkRow(stringResource(R.string.title_eula), stringResource(R.string.subtitle_eula),  stringResource(R.string.url_eula), context)

            WebViewLinkRow(stringResource(R.string.title_contact_us), stringResource(R.string.subtitle_contact),  stringResource(R.string.url_contact_us), context)
            WebViewLinkRow(
                stringResource(R.string.title_telegram_channel),
                stringResource(R.string.subtitle_telegram_channel),
                stringResource(R.string.url_telegram_channel),
                context
            )
            // The share row reads LocalContext itself, so it takes no arguments.
            ShareWidgetRow()
            Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding)))
            HorizontalDivider(color = colorResource(R.color.light_glowing))
            FooterRow(
                settings = settings,
                modifier = Modifier.padding(dimensionResource(R.dimen.padding_large))
            )



            // The trailing spacer leaves room below the footer when the list is scrolled to its
            // end.
            Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding_extra_large)))
        }
    }
}

@Composable
private fun WebViewLinkRow(
    title: String,
    subtitle: String? = null,
    url: String,
    context: Context,
) {
    // The lambda captures context, url and title from this composition, and the activity starts
    // only when the row is tapped.
    val handleClick = {
        WebViewActivity.start(context, url, title)
    }

    SettingsLinkRow(title, subtitle, handleClick)
}

/**
 * Row that opens the system share sheet with the app's share text; a failed start shows a toast.
 */
@Composable
private fun ShareWidgetRow() {
    val context = LocalContext.current
    // The strings are resolved here during composition because stringResource is composable and
    // cannot be called inside the click lambda.
    val title = stringResource(R.string.share_title)
    val subject = stringResource(R.string.share_subject)
    val text = stringResource(R.string.share_text)
    val failed = stringResource(R.string.snackbar_failed_share)
    SettingsLinkRow(title, stringResource(R.string.share_subtitle)) {
        val send = Intent(Intent.ACTION_SEND).apply {
            // The MIME type limits the chooser to apps that accept plain text.
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Wrapping the intent in createChooser makes the system show the picker on every tap,
        // using the share title as its heading.
        runCatching { context.startActivity(Intent.createChooser(send, title)) }
            .onFailure { Toast.makeText(context, failed, Toast.LENGTH_SHORT).show() }
    }
}

@Composable
private fun SettingsLinkRow(
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    // clickable comes before padding in the chain, so the whole padded row is the touch target,
    // not just its text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = dimensionResource(R.dimen.padding_large), vertical = dimensionResource(R.dimen.padding)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted text column takes all the width the arrow doesn't need, so a long title
        // wraps instead of pushing the icon off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = colorResource(R.color.text_color),
                style = MaterialTheme.typography.bodyLarge
            )
            // A null subtitle drops both the spacer and the second line. An empty string still
            // draws the spacer and an empty text.
            if (subtitle != null) {
                Spacer(modifier = Modifier.height(dimensionResource(R.dimen.spacer_height)))
                Text(
                    text = subtitle,
                    color = colorResource(R.color.text_color),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The arrow is decorative (null description), and the row's text carries its meaning for
        // screen readers.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
            contentDescription = null,
            modifier = Modifier.size(dimensionResource(R.dimen.icon_size_small)),
            tint = colorResource(R.color.text_color)
        )
    }
}
