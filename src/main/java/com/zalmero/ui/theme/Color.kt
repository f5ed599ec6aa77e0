package com.zalmero.ui.theme

import androidx.compose.ui.graphics.Color

// Weather App Color Palette
val WeatherBlueDark = Color(0xFF0A1628)
/**
 * Each value is 0xAARRGGBB, so the leading FF makes every color in this file fully opaque.
 */
val WeatherBlueMedium = Color(0xFF1A4D7C)
val WeatherBlueLight = Color(0xFF2A6A9E)

// Orange and yellow accent colors
val WeatherOrange = Color(0xFFFF6B00)          // Orange accent
/**
 * The light and dark variants sit on either side of WeatherOrange. Keep that order if you retune
 * the accent.
 */
val WeatherOrangeLight = Color(0xFFFF8C00)     // Lighter orange
val WeatherOrangeDark = Color(0xFFE55A00)      // Deeper orange
val WeatherYellow = Color(0xFFFFCC00)          // Yellow accent
val WeatherYellowBright = Color(0xFFFFD700)    // Brighter yellow for emphasis
val WeatherWhite = Color(0xFFFFFFFF)
val WeatherGray = Color(0xFFB0B0B0)
/**
 * The data bar sits between WeatherBlueDark and WeatherBlueMedium in brightness, so it stands
 * apart from both.
 */
val WeatherDataBar = Color(0xFF0D2137)         // Dark blue data bar
val WeatherGridCell = Color(0xFF1A3A5C)        // Grid cell background
val WeatherGridBorder = Color(0xFF2A5A8C)      // Grid borders

// Weather Condition Colors
val SunnyYellow = Color(0xFFFFDD00)
val CloudyGray = Color(0xFF9E9E9E)
val RainBlue = Color(0xFF42A5F5)
val StormPurple = Color(0xFF7E57C2)
val SnowWhite = Color(0xFFE3F2FD)
val WindCyan = Color(0xFF00BCD4)
val HotRed = Color(0xFFFF5722)
val SpecialGlow = Color(0xFFFFEB3B)

/**
 * This is the only color outside a palette group, so changing it affects every theme that uses it.
 */
val CascadeGold = Color(0xFFFFC107)

// Retro Future color palette (Synthwave/Outrun)
val RetroFuturePurpleDark = Color(0xFF0D0221)
val RetroFuturePurpleMedium = Color(0xFF2D1B4E)
val RetroFuturePurpleLight = Color(0xFF4A2C7A)
val RetroFutureNeonPink = Color(0xFFFF00FF)        // Neon pink - cyberpunk vibe
val RetroFutureNeonPinkLight = Color(0xFFFF66FF)   // Light neon pink for highlights
val RetroFutureNeonPinkDark = Color(0xFFCC00CC)    // Darker neon pink for shadows
val RetroFutureCyan = Color(0xFF00FFFF)            // Electric cyan - retrowave glow
val RetroFutureCyanBright = Color(0xFF66FFFF)      // Bright cyan
val RetroFutureDataBar = Color(0xFF1A0A2E)         // Very dark purple for subtle contrast
/**
 * This has the same value as RetroFuturePurpleMedium. The two are separate constants, so changing
 * one does not change the other.
 */
val RetroFutureGridCell = Color(0xFF2D1B4E)        // Purple-medium grid background
val RetroFutureGridBorder = Color(0xFF6B3FA0)      // Purple grid border

// Retro Future weather icon colors
val PurpleSunny = Color(0xFFFFE135)
val PurpleCloudy = Color(0xFFB388FF)
val PurpleRain = Color(0xFF18FFFF)
val PurpleStorm = Color(0xFFE040FB)
val PurpleSnow = Color(0xFFEA80FC)
val PurpleTornado = Color(0xFF00E5FF)
val PurpleMoon = Color(0xFFFF4081)

// Inverted-Mode color palette (Opposite Colors)
val InvertedBackgroundLight = Color(0xFFF5E9D7)
val InvertedBackgroundMedium = Color(0xFFE5C9A3)
val InvertedBackgroundDark = Color(0xFFD4A574)
val InvertedAccent = Color(0xFF0094FF)             // Blue accent
val InvertedAccentLight = Color(0xFF33AAFF)        // Lighter blue
val InvertedAccentDark = Color(0xFF0073CC)         // Darker blue
val InvertedHighlight = Color(0xFF0033FF)          // Electric blue
val InvertedHighlightBright = Color(0xFF0055FF)    // Brighter electric blue
val InvertedDataBar = Color(0xFFF2DEC8)            // Light beige data bar
val InvertedGridCell = Color(0xFFE5C5A3)           // Inverted grid cell background
val InvertedGridBorder = Color(0xFFD4A573)         // Inverted grid border
/**
 * Primary and secondary text have to stay dark enough to read on the beige backgrounds above.
 */
val InvertedTextPrimary = Color(0xFF1A1A1A)        // Near-black primary text
val InvertedTextSecondary = Color(0xFF4A4A4A)      // Dark gray secondary text

// ZombieMode color palette
val ZombieDark = Color(0xFF0A1A0A)
val ZombieMedium = Color(0xFF1A2E1A)
val ZombieLight = Color(0xFF2A4A2A)
val ZombieNeonGreen = Color(0xFF00FF00)            // Acid green - radioactive vibe
val ZombieNeonGreenLight = Color(0xFF66FF66)       // Light acid green for highlights
val ZombieNeonGreenDark = Color(0xFF00CC00)        // Darker acid green for shadows
val ZombieCyan = Color(0xFF00FFAA)                 // Toxic cyan - glowing accents
val ZombieCyanBright = Color(0xFF66FFCC)           // Bright toxic cyan with green tint
val ZombieDataBar = Color(0xFF0A1F0A)
/**
 * This matches ZombieMedium only because the hex is copied, so a retune has to update both.
 */
val ZombieGridCell = Color(0xFF1A2E1A)             // Same as ZombieMedium
val ZombieGridBorder = Color(0xFF3A6B3A)

// Zombie weather icon colors
val ZombieSunny = Color(0xFFAAFF00)                // Green-tinted yellow-green
val ZombieCloudy = Color(0xFF88CC88)               // Green-tinted gray-green
val ZombieRain = Color(0xFF00FA9A)                 // Green-tinted blue-green
val ZombieStorm = Color(0xFF228B22)
val ZombieSnow = Color(0xFF98FB98)                 // Green-tinted white-green
val ZombieTornado = Color(0xFF32CD32)
val ZombieMoon = Color(0xFF2E8B57)

// Green in the Code color palette (low contrast Matrix)
val CodeFallDark = Color(0xFF0A0F0A)
val CodeFallMedium = Color(0xFF0D1A0D)
val CodeFallLight = Color(0xFF142814)
val CodeFallNeonGreen = Color(0xFF00FF00)          // Bright green for active eyes
val CodeFallNeonGreenLight = Color(0xFF66FF66)     // Light neon green for highlights
val CodeFallNeonGreenDark = Color(0xFF00CC00)      // Darker neon green for shadows
val CodeFallCyan = Color(0xFF00FF66)               // Green-cyan glow for accents
val CodeFallCyanBright = Color(0xFF66FFAA)         // Bright green-cyan variant
val CodeFallDataBar = Color(0xFF0A140A)
/**
 * This matches CodeFallMedium only because the hex is copied. Edit both together.
 */
val CodeFallGridCell = Color(0xFF0D1A0D)           // Same as CodeFallMedium
val CodeFallGridBorder = Color(0xFF00AA00)

// Code Fall weather icon colors (pure green Matrix aesthetic)
val CodeFallSunny = Color(0xFF00FF00)              // Pure bright green
val CodeFallCloudy = Color(0xFF00DD00)
val CodeFallRain = Color(0xFF00FF00)               // Pure bright green
val CodeFallStorm = Color(0xFF00AA00)              // Darker green
val CodeFallSnow = Color(0xFF88FF88)               // Light green
val CodeFallTornado = Color(0xFF00FF00)            // Pure bright green
val CodeFallMoon = Color(0xFF00CC00)

// Winter weather icon colors (ice blue instead of yellow)
val WinterSunny = Color(0xFFFFFFE0)                // Very light cream/white
val WinterCloudy = Color(0xFFB0C4DE)               // Icy blue-gray
val WinterRain = Color(0xFF87CEEB)                 // Sky blue
val WinterStorm = Color(0xFF6495ED)                // Cornflower blue
val WinterSnow = Color(0xFFFFFFFF)                 // Pure white snow
val WinterTornado = Color(0xFF00CED1)              // Icy cyan
val WinterMoon = Color(0xFFE6E6FA)                 // Lavender

// Winter is Coming color palette (icy theme)
val WinterDark = Color(0xFF0A1628)
val WinterMedium = Color(0xFF1A3A5C)
val WinterLight = Color(0xFF2A5A8C)
val WinterIcyBlue = Color(0xFF00BFFF)              // Icy blue accent
val WinterIcyBlueLight = Color(0xFF87CEEB)         // Light icy blue for highlights
val WinterIcyBlueDark = Color(0xFF0099CC)          // Darker icy blue
val WinterAurora = Color(0xFF98FB98)               // Aurora green for highlights
val WinterAuroraBright = Color(0xFFB0FFB0)         // Bright aurora green
val WinterDataBar = Color(0xFF0D2244)
/**
 * This has the same value as WinterMedium and WeatherGridCell. Change them together if they should
 * stay in step.
 */
val WinterGridCell = Color(0xFF1A3A5C)             // Same as WinterMedium
val WinterGridBorder = Color(0xFF4A8AB0)

// Code Red color palette (Danger & Intensity)
val CodeRedDark = Color(0xFF0F0A0A)
val CodeRedMedium = Color(0xFF1A0D0D)
val CodeRedLight = Color(0xFF281414)
val CodeRedNeonRed = Color(0xFFFF0000)             // Pure red - maximum intensity
val CodeRedNeonRedLight = Color(0xFFFF6666)        // Light red for highlights
val CodeRedNeonRedDark = Color(0xFFCC0000)         // Darker red for shadows
val CodeRedOrange = Color(0xFFFF3300)              // Orange-red - fire intensity
val CodeRedOrangeBright = Color(0xFFFF6633)        // Bright orange-red
val CodeRedDataBar = Color(0xFF140A0A)
/**
 * This has the same value as CodeRedMedium. Edit both together.
 */
val CodeRedGridCell = Color(0xFF1A0D0D)            // Same as CodeRedMedium
val CodeRedGridBorder = Color(0xFFAA0000)

// Code Red weather icon colors
val CodeRedSunny = Color(0xFFFF0000)               // Pure red
val CodeRedCloudy = Color(0xFFDD0000)              // Dark red
val CodeRedRain = Color(0xFFFF0000)
val CodeRedStorm = Color(0xFFAA0000)               // Darker red
val CodeRedSnow = Color(0xFFFF8888)                // Soft pink
val CodeRedTornado = Color(0xFFFF0000)
val CodeRedMoon = Color(0xFFCC0000)
