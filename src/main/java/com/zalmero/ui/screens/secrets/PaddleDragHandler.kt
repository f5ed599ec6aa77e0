/*
 * Moves the paddle horizontally by each drag delta, clamped to the screen. While the ball waits
 * for launch, the ball's x follows the paddle.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

private class PaddleDragHandler(
    private val paddleX: MutableFloatState,
    private val gameWidth: MutableFloatState,
    private val isWaitingToLaunch: MutableState<Boolean>,
    private val ballX: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Marks the event consumed so other pointer handlers can see it was handled.
        change.consume()
        // Keep the paddle fully on screen; 50 is half the paddle width
        val newX = (paddleX.value + dragAmount).coerceIn(50f, gameWidth.value - 50f)
        paddleX.value = newX
        if (isWaitingToLaunch.value) ballX.value = paddleX.value
    }
}
