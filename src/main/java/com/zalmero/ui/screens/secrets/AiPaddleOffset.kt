/*
 * Computes the AI paddle's top-left pixel offset from the live width and paddle-centre state,
 * reading both on every call.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class AiPaddleOffset(
    private val gameWidth: MutableFloatState,
    private val aiPaddleY: MutableFloatState
) : (Density) -> IntOffset {
    private val paddleWidth = 15f
    private val paddleHeight = 80f

    override fun invoke(density: Density): IntOffset {
        // X sits 10 px inside the right edge; Y lifts the 80 px paddle's centre by 40, so centre
        // 200 gives 160.
        return IntOffset(
            (gameWidth.floatValue - paddleWidth - 10f).roundToInt(),
            (aiPaddleY.floatValue - paddleHeight / 2).roundToInt()
        )
    }
}
