/*
 * Moves the player's paddle by the vertical drag distance, consuming the event, and keeps the
 * paddle centre 40 px inside each edge.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** Drag of the player's paddle, kept within the field in CommonPongGameScreen. */
private class PongPaddleDragHandler(
    private val playerPaddleY: MutableFloatState,
    private val gameHeight: MutableFloatState
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        val newY = playerPaddleY.value + dragAmount.y
        // For example, a height of 500 allows 40 to 460; below 80 the range is empty and coerceIn
        // throws.
        playerPaddleY.value = newY.coerceIn(40f, gameHeight.value - 40f)
    }
}
