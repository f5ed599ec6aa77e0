package com.zalmero.ui.theme

import androidx.compose.ui.graphics.Color

// Theme colors for the UI
data class AppColors(
    val backgroundDark: Color,
    val backgroundMedium: Color,
    val backgroundLight: Color,
    val accent: Color,
    val accentLight: Color,
    val accentDark: Color,
    val highlight: Color,
    val highlightBright: Color,
    val dataBar: Color,
    val gridCell: Color,
    val gridBorder: Color,
    // Colors for text and elements
    val textPrimary: Color = WeatherWhite,
    val textSecondary: Color = WeatherGray,
    val iconSunny: Color = SunnyYellow,
    val iconCloudy: Color = CloudyGray,
    val iconRain: Color = RainBlue,
    val iconStorm: Color = StormPurple,
    val iconSnow: Color = SnowWhite,
    val iconTornado: Color = WindCyan,
    val iconMoon: Color = HotRed,

    // Special theme colors
    val rainColorPrimary: Color = Color(0xFFADD8E6),
    val rainColorSecondary: Color = Color(0xFFADD8E6),
    val snowColorPrimary: Color = Color(0xFFFFFFFF),
    val snowColorSecondary: Color = Color(0xFFFFFFFF),
    val snowGlowPrimary: Color = Color(0xFFE0FFFF),
    val snowGlowSecondary: Color = Color(0xFFE0FFFF),

    // Theme flags
    val isPurpleTheme: Boolean = false,
    val isZombieTheme: Boolean = false,
    val isCodeFallTheme: Boolean = false,
    val isInvertedTheme: Boolean = false,
    val isWinterTheme: Boolean = false,
    val isCodeRedTheme: Boolean = false
)
