package com.zalmero.ui.screens.secrets

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Marks the terminal as pressed until the pointer is released
private suspend fun PressGestureScope.handleTerminalPress(
    offset: Offset,
    isTerminalPressed: MutableState<Boolean>,
) {
    isTerminalPressed.value = true
    // This returns false on cancellation instead of throwing, so the flag is cleared after both
    // release and cancel.
    tryAwaitRelease()
    isTerminalPressed.value = false
}
