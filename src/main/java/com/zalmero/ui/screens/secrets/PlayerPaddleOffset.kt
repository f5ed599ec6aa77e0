/*
 * Converts the player paddle's centre Y into a top-left offset for a paddle fixed 10 px from the
 * left edge.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class PlayerPaddleOffset(
    private val playerPaddleY: MutableFloatState
) : (Density) -> IntOffset {
    private val paddleHeight = 80f

    override fun invoke(density: Density): IntOffset {
        // Centre 200 minus half of 80 gives top 160.
        return IntOffset(10, (playerPaddleY.floatValue - paddleHeight / 2).roundToInt())
    }
}
