/*
 * One run of equal weather types; its position count sets the score and the special type.
 */
package com.zalmero.engine

import com.zalmero.model.Position
import com.zalmero.model.WeatherType

data class Match(
    val positions: List<Position>,
    val type: WeatherType,
    val isHorizontal: Boolean
) {
    val size: Int get() = positions.size
}
