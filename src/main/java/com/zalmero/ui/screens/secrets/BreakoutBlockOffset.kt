package com.zalmero.ui.screens.secrets

import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Offset lambda that places a block at its rounded position.
 */
internal class BreakoutBlockOffset(
    private val blockLeft: Float,
    private val blockTop: Float
) : (androidx.compose.ui.unit.Density) -> IntOffset {
    /**
     * Positions are fixed when constructed; density is not used and no state is read.
     */
    override fun invoke(density: androidx.compose.ui.unit.Density): IntOffset {
        return IntOffset(blockLeft.roundToInt(), blockTop.roundToInt())
    }
}
