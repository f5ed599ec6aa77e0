/*
 * Gives the offset of the player's left edge.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class PlayerLeftEdgeOffset(val playerPxX: Float, val playerPxY: Float) : (Density) -> IntOffset {
    /**
     * Shifts x left by 30 px and rounds; y is only rounded.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset((playerPxX - 30f).roundToInt(), playerPxY.roundToInt())
}
