package com.zalmero.model

import kotlin.math.abs

/**
 * A position on the grid
 */
data class Position(
    val row: Int,
    val col: Int
) {
    /**
     * Whether another position is adjacent (up, down, left or right)
     */
    fun isAdjacentTo(other: Position): Boolean {
        val rowDiff = abs(row - other.row)
        val colDiff = abs(col - other.col)
        // Exactly one step on one axis counts; diagonals (1,1) and the same position (0,0) are
        // both rejected.
        return (rowDiff == 1 && colDiff == 0) || (rowDiff == 0 && colDiff == 1)
    }
}
