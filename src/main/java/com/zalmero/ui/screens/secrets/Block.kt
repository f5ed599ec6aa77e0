/*
 * Holds one breakout block's grid position, weather type and mutable destroyed flag.
 */
package com.zalmero.ui.screens.secrets

import com.zalmero.model.WeatherType

data class Block(
    val row: Int, 
    val col: Int, 
    val weatherType: WeatherType, 
    var isDestroyed: Boolean = false
)
