/*
 * Places the shield around the player.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class ShieldOffset(val playerPxX: Float, val playerPxY: Float) : (Density) -> IntOffset {
    /**
     * Lies 10 px further left and up than the player's edge offset, so a player at (200, 500)
     * gives (160, 490).
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset((playerPxX - 30f - 10f).roundToInt(), (playerPxY - 10f).roundToInt())
}
