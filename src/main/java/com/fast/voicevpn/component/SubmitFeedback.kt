package com.fast.voicevpn.component

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.BugsAndFeedbacks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitFeedback(
    draftId: MutableLongState,
    rating: MutableIntState,
    feedbackText: MutableState<String>,
    isSubmittedSuccessfully: MutableState<Boolean>
) {
    // Reuses the draft id so the submitted row carries the same id as a loaded draft;
    // isSubmitted is true here, false in the draft save.
    val feedback = BugsAndFeedbacks(
        id = draftId.longValue,
        timestamp = System.currentTimeMillis(),
        rating = rating.intValue,
        text = feedbackText.value,
        kind = "feedback",
        payloadJson = null,
        isSubmitted = true
    )
    DBManager.bugsAndFeedbacksDao.insert(feedback)
    // Set only after insert returns; if insert throws, the flag stays false.
    withContext(Dispatchers.Main) {
        isSubmittedSuccessfully.value = true
    }
}
