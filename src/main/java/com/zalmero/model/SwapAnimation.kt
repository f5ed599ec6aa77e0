package com.zalmero.model

/**
 * Data of a swap animation
 */
data class SwapAnimation(
    val pos1: Position,
    val pos2: Position,
    val isActive: Boolean = true
) {
    /**
     * Whether the given position takes part in the swap
     */
    fun involves(position: Position): Boolean {
        return position == pos1 || position == pos2
    }

    /**
     * The target offset of a position (relative to where it is now)
     */
    fun getTargetOffset(position: Position): Position? {
        // The offset is a row/col delta, not a grid position: swapping (2,3) with (2,4) gives pos1
        // (0,1) and pos2 (0,-1).
        return when (position) {
            pos1 -> Position(pos2.row - pos1.row, pos2.col - pos1.col)
            pos2 -> Position(pos1.row - pos2.row, pos1.col - pos2.col)
            else -> null
        }
    }
}
