/*
 * Maps each WeatherType to a theme colour. The when has no else branch, so adding a WeatherType
 * entry fails to compile until it is given a colour here.
 */
package com.zalmero.model

import androidx.compose.ui.graphics.Color
import com.zalmero.ui.theme.CloudyGray
import com.zalmero.ui.theme.HotRed
import com.zalmero.ui.theme.RainBlue
import com.zalmero.ui.theme.SnowWhite
import com.zalmero.ui.theme.StormPurple
import com.zalmero.ui.theme.SunnyYellow
import com.zalmero.ui.theme.WindCyan

/**
 * The colour of a weather type
 */
val WeatherType.color: Color
    get() = when (this) {
        WeatherType.SUNNY -> SunnyYellow
        WeatherType.CLOUDY -> CloudyGray
        WeatherType.RAIN -> RainBlue
        WeatherType.STORM -> StormPurple
        WeatherType.SNOW -> SnowWhite
        WeatherType.TORNADO -> WindCyan
        WeatherType.MOON -> HotRed
    }
