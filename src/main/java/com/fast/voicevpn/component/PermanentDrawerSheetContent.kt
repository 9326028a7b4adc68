/*
 * Builds the settings drawer content, with bug report and feedback actions that close the drawer
 * first and then set the matching sheet's visibility flag to true.
 */
package com.fast.voicevpn.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PermanentDrawerSheetContent(
    private val closeDrawerIfNeeded: () -> Unit,
    private val showBugReportSheet: MutableState<Boolean>,
    private val showFeedbackSheet: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Keyed on closeDrawerIfNeeded, so the lambda is rebuilt only when that callback changes;
        // the sheet state is read when the lambda runs.
        val onBugReport = remember(closeDrawerIfNeeded) {
            {
                closeDrawerIfNeeded()
                showBugReportSheet.value = true
            }
        }
        val onFeedback = remember(closeDrawerIfNeeded) {
            {
                closeDrawerIfNeeded()
                showFeedbackSheet.value = true
            }
        }
        SettingsDrawerContent(
            onBugReport,
            onFeedback,
        )
    }
}
