/*
 * Persists unsubmitted feedback as a draft row when a Compose DisposableEffect is disposed,
 * reading the same state holders the feedback UI writes to and reporting the save time back
 * through draftSavedAt.
 */
package com.fast.voicevpn.component

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.BugsAndFeedbacks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedbackDraftDisposable(
    private val coroutineScope: CoroutineScope,
    private val isSubmittedSuccessfully: MutableState<Boolean>,
    private val feedbackText: MutableState<String>,
    private val draftId: MutableLongState,
    private val rating: MutableIntState,
    private val draftSavedAt: MutableState<String>
) : DisposableEffectResult {
    // Saves unsent, non-blank feedback as a draft when the sheet goes away
    override fun dispose() {
        if (!isSubmittedSuccessfully.value && feedbackText.value.isNotBlank()) {
            coroutineScope.launch(Dispatchers.IO) {
                // The same timestamp goes into the row and into the displayed save time, so the
                // two always match.
                val timestamp = System.currentTimeMillis()
                val draft = BugsAndFeedbacks(
                    id = draftId.longValue,
                    timestamp = timestamp,
                    rating = rating.intValue,
                    text = feedbackText.value,
                    kind = "feedback",
                    payloadJson = null,
                    isSubmitted = false
                )
                // The row carries draftId, the id a loaded draft set, so a loaded draft is written
                // back under its own id.
                DBManager.bugsAndFeedbacksDao.insert(draft)
                // The state write is moved to Main because the insert above ran on IO.
                withContext(Dispatchers.Main) {
                    draftSavedAt.value = formatTimestamp(timestamp)
                }
            }
        }
    }
}
