/*
 * Turns a grid cell's column and row into a whole-pixel offset, with the grid origin and padding
 * added to both axes.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class CellOffset(
    private val offsetX: Float,
    private val col: Int,
    private val cellSize: Float,
    private val padding: Float,
    private val offsetY: Float,
    private val row: Int,
) : (Density) -> IntOffset {
    /**
     * Density is unused, since every input is already in pixels; for example offsetX 10, col 2,
     * cellSize 40 and padding 4 give x = 94.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset(
            (offsetX + col * cellSize + padding).roundToInt(),
            (offsetY + row * cellSize + padding).roundToInt(),
        )
}
