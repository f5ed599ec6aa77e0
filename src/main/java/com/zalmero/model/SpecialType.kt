package com.zalmero.model

/**
 * 特殊元素类型
 */
enum class SpecialType {
    /**
     * NONE is the default for plain cells and is what GridCell.isSpecial tests against.
     */
    NONE,
    STORM_CELL,  // 风暴单元
    TORNADO,     // 龙卷风
    LIGHTNING    // 闪电
}
