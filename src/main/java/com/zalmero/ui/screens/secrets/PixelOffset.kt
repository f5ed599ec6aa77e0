/*
 * Scales a fractional position by pixel width and height into a layout offset.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class PixelOffset(
    val x: Float,
    val widthPx: Float,
    val y: Float,
    val heightPx: Float,
) : (Density) -> IntOffset {
    /**
     * For example, x = 0.25 with widthPx = 1080 gives 270.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset((x * widthPx).roundToInt(), (y * heightPx).roundToInt())
}
