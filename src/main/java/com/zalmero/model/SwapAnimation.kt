package com.zalmero.model

/**
 * 交换动画数据类
 */
data class SwapAnimation(
    val pos1: Position,
    val pos2: Position,
    val isActive: Boolean = true
) {
    /**
     * 判断给定位置是否参与了交换
     */
    fun involves(position: Position): Boolean {
        return position == pos1 || position == pos2
    }

    /**
     * 获取位置的目标偏移量（相对于当前位置）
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
