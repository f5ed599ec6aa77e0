package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/** Shifts the ball by its radius to centre it on its position. */
private class PongBallOffsetProvider(
    private val ballX: MutableFloatState,
    private val ballY: MutableFloatState
) : (Density) -> IntOffset {
    override fun invoke(_density: Density): IntOffset {
        // Subtracts the 10px radius so the top-left corner puts the ball's centre on ballX/ballY.
        return IntOffset(
            (ballX.value - 10).roundToInt(),
            (ballY.value - 10).roundToInt()
        )
    }
}
