/*
 * Turns drag gestures into a snake direction, using the axis that moved more.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.math.abs

/**
 * Drag gesture handler for snake direction control.
 */
private class SnakeDragHandler(
    private val direction: MutableState<Direction>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        val dx = dragAmount.x
        val dy = dragAmount.y
        // On a tie the vertical branch runs, so a drag of (5, -5) gives UP.
        if (abs(dx) > abs(dy)) {
            // A direct reversal is refused: a rightward drag while moving LEFT leaves the
            // direction unchanged, as does a zero drag.
            if (dx > 0 && direction.value != Direction.LEFT) direction.value = Direction.RIGHT
            else if (dx < 0 && direction.value != Direction.RIGHT) direction.value = Direction.LEFT
        } else {
            if (dy > 0 && direction.value != Direction.UP) direction.value = Direction.DOWN
            else if (dy < 0 && direction.value != Direction.DOWN) direction.value = Direction.UP
        }
    }
}
