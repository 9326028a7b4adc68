/*
 * Shows a bug-report sheet that first restores any saved draft of kind "bug" from the database,
 * lets the user edit and submit it, then swaps the form for an animated thank-you panel. Compose
 * state holds the text, the draft's row id and saved time, and the sending and submitted flags.
 * The load effect, the submit coroutine and the dispose hook all read and write that state.
 * Submitting stores the text as a submitted row and records an achievement before setting
 * hasSubmitted, which replaces the form. Leaving the form with unsent, non-blank text writes it
 * back as an unsubmitted draft.
 */
package com.fast.voicevpn.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fast.voicevpn.R
import com.fast.voicevpn.achievement.AchievementTracker
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.BugsAndFeedbacks
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The only call to onDismiss in this function is the OK button of the thank-you panel; any other
 * way of closing is handled by the caller.
 */
@Composable
fun BugsReportBottomSheet(modifier: Modifier=Modifier, onDismiss: () -> Unit) {

    val reportText = remember { mutableStateOf("") }
    // Set true on tap; after a successful submit the form is replaced, so the flag is not read
    // again.
    val isSending = remember { mutableStateOf(false) }
    val textColor = colorResource(R.color.text_color)
    val primaryColor = colorResource(R.color.primary)
    val lightGlowingColor = colorResource(R.color.light_glowing)
    val borderGlowing=colorResource(R.color.border_glowing)
    val scope = rememberCoroutineScope()
    // Row id of the loaded draft; it stays 0L when none was found, and both writes below pass it
    // as the entity id.
    val draftId = remember { mutableLongStateOf(0L) }
    // Formatted time of the last draft save, or null; when it is non-null the form shows a "Draft
    // saved" line above the title.
    val draftSavedAt = remember { mutableStateOf<String?>(null) }
    // Once true, the form branch leaves composition and the thank-you panel takes its place;
    // nothing in this function sets it back to false.
    val hasSubmitted = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Keyed on Unit, so the draft is loaded once each time the sheet enters composition; the
    // database read runs on IO and the state writes switch back to Main.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            val draft = DBManager.bugsAndFeedbacksDao.getDraftByKind("bug")
            // With no stored bug draft every field keeps its initial value: empty text, id 0L and
            // no saved-time line.
            if (draft != null) {
                withContext(Dispatchers.Main) {
                    draftId.longValue = draft.id
                    reportText.value = draft.text
                    draftSavedAt.value = formatTimestamp(draft.timestamp)
                }
            }
        }
    }


    Column(
        modifier = modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
    ) {
        if (hasSubmitted.value) {
            // local trigger to animate
            val trigger = remember { mutableStateOf(false) }
            // The trigger starts false and flips only after the first composition, so both
            // animations have a start value to run from: alpha goes from 0 to 1 and scale from
            // 0.95 to 1 over 1000 ms. It is remembered inside this branch, so it starts false each
            // time the branch is entered.
            LaunchedEffect(Unit) { trigger.value = true }
            val alpha by animateFloatAsState(
                targetValue = if (trigger.value) 1f else 0f,
                animationSpec = tween(durationMillis = 1000),
                label = "bug_thanks_alpha"
            )
            val scale by animateFloatAsState(
                targetValue = if (trigger.value) 1f else 0.95f,
                animationSpec = tween(durationMillis = 1000),
                label = "bug_thanks_scale"
            )

            val gradientBg = androidx.compose.ui.graphics.Brush.linearGradient(
                listOf(borderGlowing.copy(alpha = 0.30f), textColor.copy(alpha = 0.08f))
            )

            // graphicsLayer comes after clip, background and padding, so the fade and scale apply
            // only to the inner column, while the gradient card is drawn at full opacity from the
            // first frame.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(dimensionResource(R.dimen.corner_radius)))
                    .background(gradientBg)
                    .padding(dimensionResource(R.dimen.padding_large))
                    .graphicsLayer { this.alpha = alpha; scaleX = scale; scaleY = scale },
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        Icon(imageVector = Icons.Rounded.BugReport, contentDescription = null, tint = borderGlowing, modifier = Modifier.size(36.dp))
                        Icon(imageVector = Icons.Rounded.CheckCircle, contentDescription = null, tint = primaryColor, modifier = Modifier.size(44.dp))
                    }
                    Text(
                        text = stringResource(R.string.bug_report_thanks),
                        color = textColor,
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        text = stringResource(R.string.bug_report_helper),
                        color = textColor.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                    ActionButton(
                        text = stringResource(R.string.ok),
                        onClick = onDismiss,
                        type = ActionButtonType.SecondaryFullWidth,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        } else {
        draftSavedAt.value?.let { savedAt ->
            Text(
                text = "Draft saved: $savedAt",
                color = textColor.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.End,
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)
            )
        }
        Text(
            text = stringResource(R.string.bug_report_title),
            color = textColor,
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(16.dp))

        InfoMessageRow(
            title = "Help us fix it",
            subtitle = "We are sorry you experienced a bug. We rely on reports from the community to keep Voice VPN stable.",
            icon = Icons.Rounded.BugReport,
            tint = borderGlowing
        )

        Spacer(modifier = Modifier.height(16.dp))
        // Each keystroke goes straight into reportText; the field starts at four lines and is
        // capped at 220 dp tall.
        OutlinedTextField(
            value = reportText.value,
            onValueChange = { reportText.value = it },
            label = { Text(text = stringResource(R.string.bug_report_hint), color = textColor) },
            placeholder = { Text(text = stringResource(R.string.bug_report_helper), color = lightGlowingColor, style = MaterialTheme.typography.bodySmall) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = dimensionResource(R.dimen.min_text_area_height), max = 220.dp),
            minLines = 4,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textColor,
                unfocusedTextColor = textColor,
                cursorColor = primaryColor,
                focusedBorderColor = primaryColor,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                focusedLabelColor = primaryColor,
                unfocusedLabelColor = textColor,
            )
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.bug_report_helper),
            color = textColor.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(16.dp))
        // Enabled while nothing is sending and the text has at least one character; whitespace
        // such as "  " counts, but the dispose hook below would not save that as a draft because
        // it checks isNotBlank.
        val submitEnabled = !isSending.value && reportText.value.isNotEmpty()
        ActionButton(
            text = if (isSending.value) "Submitting..." else "Submit Bug Report",
            leadingIcon = Icons.AutoMirrored.Filled.Send,
            onClick = {
                if (reportText.value.isNotEmpty()) {
                    // Set before launching, so the button disables and reads "Submitting..." at
                    // once, and a second tap cannot start another insert while the first runs.
                    isSending.value = true
                    scope.launch(Dispatchers.IO) {
                        // Reuses the draft's id (0L if none) and marks isSubmitted true; the text
                        // is read inside the IO coroutine, so it is whatever reportText holds when
                        // this block runs.
                        val entity = BugsAndFeedbacks(
                            id = draftId.longValue,
                            timestamp = System.currentTimeMillis(),
                            rating = 0,
                            text = reportText.value,
                            kind = "bug",
                            isSubmitted = true
                        )
                        DBManager.bugsAndFeedbacksDao.insert(entity)
                        AchievementTracker.recordBoolean(
                            context.applicationContext,
                            "bug_reports_sent"
                        )
                        // hasSubmitted is set only after the insert and the achievement call
                        // return, so the thank-you panel appears only if both complete without
                        // throwing.
                        withContext(Dispatchers.Main) { hasSubmitted.value = true }
                    }
                }
            },
            type = ActionButtonType.SecondaryFullWidth,
            enabled = submitEnabled
        )

            // This effect lives inside the form branch, so onDispose runs either when the sheet
            // leaves composition or when hasSubmitted turns true and the branch is dropped; in the
            // second case the !hasSubmitted check skips the draft save.
            DisposableEffect(Unit) {
                onDispose {
                    // Save draft if not submitted
                    if (!hasSubmitted.value && reportText.value.isNotBlank()) {
                        // Not the sheet's scope: that one is cancelled as the sheet closes.
                        CoroutineScope(Dispatchers.IO).launch {
                            // A single timestamp is used for both the stored row and the displayed
                            // saved-time label, so the two always agree.
                            val nowTs = System.currentTimeMillis()
                            val entity = BugsAndFeedbacks(
                                id = draftId.longValue,
                                timestamp = nowTs,
                                rating = 0,
                                text = reportText.value,
                                kind = "bug",
                                isSubmitted = false
                            )
                            DBManager.bugsAndFeedbacksDao.insert(entity)
                            withContext(Dispatchers.Main) {
                                draftSavedAt.value = formatTimestamp(nowTs)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Formats milliseconds as date and time using the default locale and the JVM's default time zone;
 * for example, 0L in a UTC zone gives 1970-01-01 00:00:00. Each call builds a new formatter.
 */
internal fun formatTimestamp(timestampMillis: Long): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return formatter.format(Date(timestampMillis))
}
