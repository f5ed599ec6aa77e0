package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Custom lambda class for paddle offset that reads state during layout phase.
 */
internal class PaddleOffset(
    private val paddleX: MutableFloatState,
    private val gameHeight: MutableFloatState
) : (androidx.compose.ui.unit.Density) -> IntOffset {


    /**
     * Reading state here, in the offset lambda, means paddle moves only redo placement, not
     * recomposition. The numbers must match the paddle collision in runBreakoutGameLoop.
     */
    override fun invoke(density: androidx.compose.ui.unit.Density): IntOffset {
        // Paddle is 100 wide and 15 high, 20 above the bottom
        return IntOffset(
            (paddleX.floatValue - 50f).roundToInt(),
            (gameHeight.floatValue - 15f - 20).roundToInt()
        )
    }
}
