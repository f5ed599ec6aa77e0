package com.zalmero.model

import androidx.compose.ui.graphics.Color
import com.zalmero.ui.theme.cloudyGray
import com.zalmero.ui.theme.hotRed
import com.zalmero.ui.theme.rainBlue
import com.zalmero.ui.theme.snowWhite
import com.zalmero.ui.theme.stormPurple
import com.zalmero.ui.theme.sunnyYellow
import com.zalmero.ui.theme.windCyan

/**
 * 获取天气类型的颜色
 */
val WeatherType.color: Color
    get() = when (this) {
        WeatherType.SUNNY -> sunnyYellow
        WeatherType.CLOUDY -> cloudyGray
        WeatherType.RAIN -> rainBlue
        WeatherType.STORM -> stormPurple
        WeatherType.SNOW -> snowWhite
        WeatherType.TORNADO -> windCyan
        WeatherType.MOON -> hotRed
    }
