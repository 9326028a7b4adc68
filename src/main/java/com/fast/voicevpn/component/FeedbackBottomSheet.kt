/*
 * Builds the feedback sheet's state and UI and hands persistence to helpers. loadFeedbackDraft
 * runs on open, submitFeedback on send, and FeedbackDraftDisposable when the form leaves
 * composition. All of them receive the same remembered state holders, not copies of their values,
 * and run on IO coroutines. isSubmittedSuccessfully chooses between the form branch and the thanks
 * branch. Leaving the form branch disposes its DisposableEffect, so switching to thanks and
 * closing the sheet both reach the draft disposable.
 */
package com.fast.voicevpn.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fast.voicevpn.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Feedback sheet: a 1-5 star rating and a text. Like the bug report sheet, the "feedback" draft
 * is loaded on open and saved on close unless it was submitted; a submit stores the row and shows
 * the thanks view.
 */
@Composable
fun FeedbackBottomSheet(modifier: Modifier = Modifier, onDismiss: () -> Unit) {
    val feedbackText = remember { mutableStateOf("") }
    val rating = remember { mutableIntStateOf(0) }
    // Starts at 0; the same holder is passed to the draft load, the submit and the draft save.
    val draftId = remember { mutableLongStateOf(0L) }
    // Stays empty, which hides the draft label, until a helper writes a time into it.
    val draftSavedAt = remember { mutableStateOf("") }
    // Set on tap before the IO launch, so the next recomposition disables the button and shows the
    // submitting label.
    val isSending = remember { mutableStateOf(false) }
    // True swaps the form for the thanks view; the draft disposable also receives it.
    val isSubmittedSuccessfully = remember { mutableStateOf(false) }
    val textColor = colorResource(R.color.text_color)
    val primaryColor = colorResource(R.color.primary)
    val lightGlowingColor = colorResource(R.color.light_glowing)
    // Tied to the sheet's composition: it is cancelled when the sheet leaves, together with any
    // submit coroutine it started.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the draft loads once when the sheet opens. The IO child coroutine is
    // cancelled if the sheet closes before the load finishes.
    LaunchedEffect(Unit) {
        launch(Dispatchers.IO) { loadFeedbackDraft(draftId, rating, feedbackText, draftSavedAt) }
    }

    Column(
        modifier = modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (isSubmittedSuccessfully.value) {
            Icon(imageVector = Icons.Rounded.CheckCircle, contentDescription = null, tint = primaryColor, modifier = Modifier.size(44.dp))
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.feedback_thanks),
                color = textColor,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(16.dp))
            // OK only calls onDismiss; closing the sheet is left to the caller.
            ActionButton(
                text = stringResource(R.string.ok),
                onClick = onDismiss,
                type = ActionButtonType.SecondaryFullWidth,
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            // The label appears only after a draft has been loaded or saved.
            if (draftSavedAt.value.isNotEmpty()) {
                // Shows whatever text a helper stored, unformatted.
                Text(
                    text = "Draft saved: ${draftSavedAt.value}",
                    color = textColor.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)
                )
            }
            Text(
                text = stringResource(R.string.feedback_title),
                color = textColor,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.feedback_intro),
                color = textColor.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.feedback_rating_title),
                color = textColor,
                style = MaterialTheme.typography.titleMedium
            )
            // Tapping star n sets the rating to n; stars up to the rating are filled.
            Row(horizontalArrangement = Arrangement.Center) {
                // The range is inclusive, 1 to 5. With rating 0 every star is outlined; with
                // rating 3, stars 1 to 3 are filled and 4 to 5 outlined.
                for (star in 1..5) {
                    IconButton(onClick = { rating.intValue = star }) {
                        // The content description carries the star number, for example
                        // rating_star_3, which also identifies each star in tests.
                        Icon(
                            imageVector = if (star <= rating.intValue) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                            contentDescription = "rating_star_$star",
                            tint = primaryColor,
                            modifier = Modifier.size(36.dp)
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The field grows from the dimension resource's minimum height and at least four lines
            // up to 220 dp; beyond that the text scrolls inside it.
            OutlinedTextField(
                value = feedbackText.value,
                onValueChange = { feedbackText.value = it },
                label = { Text(text = stringResource(R.string.feedback_hint), color = textColor) },
                placeholder = { Text(text = stringResource(R.string.feedback_helper), color = lightGlowingColor, style = MaterialTheme.typography.bodySmall) },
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
            Spacer(modifier = Modifier.height(16.dp))
            // A rating alone is enough to submit.
            val submitEnabled = !isSending.value && (rating.intValue > 0 || feedbackText.value.isNotBlank())
            // Example: rating 0 with only spaces typed keeps the button disabled, since blank text
            // does not count; rating 2 with no text enables it.
            ActionButton(
                text = stringResource(if (isSending.value) R.string.feedback_submitting else R.string.feedback_submit),
                leadingIcon = Icons.AutoMirrored.Filled.Send,
                onClick = {
                    isSending.value = true
                    scope.launch(Dispatchers.IO) {
                        // Runs in the sheet's scope, so closing the sheet before it finishes
                        // cancels it.
                        submitFeedback(draftId, rating, feedbackText, isSubmittedSuccessfully)
                    }
                },
                type = ActionButtonType.SecondaryFullWidth,
                enabled = submitEnabled
            )

            // Disposed when the sheet closes or when the thanks view replaces this branch; in the
            // second case the submitted flag is already set and no draft is written. The save
            // runs in its own scope, since the sheet's scope is cancelled as the sheet closes.
            DisposableEffect(Unit) {
                // The holders are passed by reference, so at disposal the helper reads the latest
                // text, rating and submitted flag, not the values at entry.
                FeedbackDraftDisposable(CoroutineScope(Dispatchers.IO), isSubmittedSuccessfully, feedbackText, draftId, rating, draftSavedAt)
            }
        }
    }
}
