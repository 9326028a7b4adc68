/*
 * Restores the saved feedback draft, if any, into the UI's state holders; when no draft exists,
 * nothing is changed.
 */
package com.fast.voicevpn.component

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.fast.voicevpn.db.DBManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFeedbackDraft(
    draftId: MutableLongState,
    rating: MutableIntState,
    feedbackText: MutableState<String>,
    draftSavedAt: MutableState<String>
) {
    val draft = DBManager.bugsAndFeedbacksDao.getDraftByKind("feedback")
    if (draft != null) {
        // The DAO call runs on the caller's dispatcher, and only the state writes switch to Main.
        withContext(Dispatchers.Main) {
            draftId.longValue = draft.id
            rating.intValue = draft.rating
            feedbackText.value = draft.text
            draftSavedAt.value = formatTimestamp(draft.timestamp)
        }
    }
}
