package com.bradania.scout.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Refreshes whenever focused, and once on first launch otherwise.
suspend fun CoroutineScope.refreshIfUnlaunched(
    focused: Boolean,
    model: ScoutModel,
    launched: MutableState<Boolean>,
) {
    if (focused || !launched.value) {
        // Set before the suspending calls, so a concurrent unfocused call skips, even mid-refresh.
        launched.value = true
        model.updates.checkIfStale()
        model.refresh()
    }
}
