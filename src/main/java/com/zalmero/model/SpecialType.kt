package com.zalmero.model

/**
 * Types of special element
 */
enum class SpecialType {
    /**
     * NONE is the default for plain cells and is what GridCell.isSpecial tests against.
     */
    NONE,
    STORM_CELL,  // Storm cell
    TORNADO,     // Tornado
    LIGHTNING    // Lightning
}
