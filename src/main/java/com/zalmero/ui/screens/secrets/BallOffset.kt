/*
 * Converts the ball's float coordinates into an integer offset, reading both states again each
 * time it is invoked with a Density.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import kotlin.math.roundToInt

// Helper class for ball offset calculation
private class BallOffset(
    private val ballX: MutableFloatState,
    private val ballY: MutableFloatState,
) : (Density) -> IntOffset {
    /**
     * Example: ballX 20.6 and ballY 10.2 become 12.6 and 2.2, which round to IntOffset(13, 2).
     */
    override fun invoke(density: Density): IntOffset {
        return with(density) {
            IntOffset(
                (ballX.floatValue - 8f).roundToInt(),
                (ballY.floatValue - 8f).roundToInt(),
            )
        }
    }
}
