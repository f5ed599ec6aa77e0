/*
 * Holds one memory card's weather face and its flipped and matched flags.
 */
package com.zalmero.ui.screens.secrets

import com.zalmero.model.WeatherType

data class MemoryCard(
    val id: Int,
    val weatherType: WeatherType,
    val isFlipped: Boolean = false,
    val isMatched: Boolean = false,
)
