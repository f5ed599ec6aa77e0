/*
 * Models one grid cell as an immutable value holding its position, weather type, special kind and
 * flags; each helper returns a changed copy, so callers must keep the returned cell.
 */
package com.zalmero.model

import com.zalmero.util.randomUUID

/**
 * A cell of the grid
 * An immutable data class; every change goes through copy
 */
data class GridCell(
    val id: String = randomUUID(),
    val row: Int,
    val col: Int,
    val weatherType: WeatherType,
    val specialType: SpecialType = SpecialType.NONE,
    val isSelected: Boolean = false,
    val isMatched: Boolean = false,
    val isDropping: Boolean = false,
    val dropDistance: Int = 0
) {
    /**
     * True for STORM_CELL, TORNADO or LIGHTNING, and false only for NONE.
     */
    val isSpecial: Boolean get() = specialType != SpecialType.NONE

    /**
     * copy keeps the existing id, row and col, so only the weather type changes.
     */
    fun withType(newType: WeatherType) = copy(weatherType = newType)
    fun withSpecial(special: SpecialType) = copy(specialType = special)
    fun select() = copy(isSelected = true)
    fun deselect() = copy(isSelected = false)
    fun markMatched() = copy(isMatched = true)
    fun clearMatched() = copy(isMatched = false)
}
