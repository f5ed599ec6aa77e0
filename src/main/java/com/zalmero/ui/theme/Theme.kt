/*
 * Builds the app's theming: seven AppColors palettes, a Material 3 colour scheme for each of those
 * themes, fixed shapes, default typography, and a composable that installs them all.
 * ZalmeRoThemeCore passes the same six flags to resolveAppColors and resolveColorScheme. Each of
 * those picks the first true flag in one shared order: inverted, purple, code fall, code red,
 * zombie, winter, otherwise default. The chosen AppColors go into LocalAppColors and the
 * ColorScheme goes into MaterialTheme, so content can read the custom palette and the Material
 * roles side by side. getWeatherColor turns a WeatherType into the current palette's icon colour.
 */
package com.zalmero.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalmero.model.WeatherType

// --- App Colors ---

val DefaultAppColors = AppColors(
    backgroundDark = WeatherBlueDark,
    backgroundMedium = WeatherBlueMedium,
    backgroundLight = WeatherBlueLight,
    accent = WeatherOrange,
    accentLight = WeatherOrangeLight,
    accentDark = WeatherOrangeDark,
    highlight = WeatherYellow,
    highlightBright = WeatherYellowBright,
    dataBar = WeatherDataBar,
    gridCell = WeatherGridCell,
    gridBorder = WeatherGridBorder
)

/**
 * The rain and snow colours here switch between cyan and magenta instead of running from warm to
 * cool. isPurpleTheme marks this palette for the code that reads that flag.
 */
val PurpleRetroAppColors = AppColors(
    backgroundDark = RetroFuturePurpleDark,
    backgroundMedium = RetroFuturePurpleMedium,
    backgroundLight = RetroFuturePurpleLight,
    accent = RetroFutureNeonPink,
    accentLight = RetroFutureNeonPinkLight,
    accentDark = RetroFutureNeonPinkDark,
    highlight = RetroFutureCyan,
    highlightBright = RetroFutureCyanBright,
    dataBar = RetroFutureDataBar,
    gridCell = RetroFutureGridCell,
    gridBorder = RetroFutureGridBorder,
    iconSunny = PurpleSunny,
    iconCloudy = PurpleCloudy,
    iconRain = PurpleRain,
    iconStorm = PurpleStorm,
    iconSnow = PurpleSnow,
    iconTornado = PurpleTornado,
    iconMoon = PurpleMoon,
    rainColorPrimary = Color(0xFF00FFFF),
    rainColorSecondary = Color(0xFFFF00FF),
    snowColorPrimary = Color(0xFFE0FFFF),
    snowColorSecondary = Color(0xFFFFE0FF),
    snowGlowPrimary = Color(0xFF00FFFF),
    snowGlowSecondary = Color(0xFFFF00FF),
    isPurpleTheme = true
)

/**
 * textPrimary and textSecondary are set only in this palette; the others keep the AppColors defaults.
 * The rain and snow colours share one blue and the snow glows another.
 */
val InvertedAppColors = AppColors(
    backgroundDark = InvertedBackgroundLight,
    backgroundMedium = InvertedBackgroundMedium,
    backgroundLight = InvertedBackgroundDark,
    accent = InvertedAccent,
    accentLight = InvertedAccentLight,
    accentDark = InvertedAccentDark,
    highlight = InvertedHighlight,
    highlightBright = InvertedHighlightBright,
    dataBar = InvertedDataBar,
    gridCell = InvertedGridCell,
    gridBorder = InvertedGridBorder,
    textPrimary = InvertedTextPrimary,
    textSecondary = InvertedTextSecondary,
    rainColorPrimary = Color(0xFF0094FF),
    rainColorSecondary = Color(0xFF0094FF),
    snowColorPrimary = Color(0xFF0094FF),
    snowColorSecondary = Color(0xFF0094FF),
    snowGlowPrimary = Color(0xFF0033FF),
    snowGlowSecondary = Color(0xFF0033FF),
    isInvertedTheme = true
)

/**
 * Rain colours are red, snow colours are gold, and snow glows are yellow. isZombieTheme is the only
 * flag set here.
 */
val ZombieAppColors = AppColors(
    backgroundDark = ZombieDark,
    backgroundMedium = ZombieMedium,
    backgroundLight = ZombieLight,
    accent = ZombieNeonGreen,
    accentLight = ZombieNeonGreenLight,
    accentDark = ZombieNeonGreenDark,
    highlight = ZombieCyan,
    highlightBright = ZombieCyanBright,
    dataBar = ZombieDataBar,
    gridCell = ZombieGridCell,
    gridBorder = ZombieGridBorder,
    iconSunny = ZombieSunny,
    iconCloudy = ZombieCloudy,
    iconRain = ZombieRain,
    iconStorm = ZombieStorm,
    iconSnow = ZombieSnow,
    iconTornado = ZombieTornado,
    iconMoon = ZombieMoon,
    rainColorPrimary = Color(0xFFCC0000),
    rainColorSecondary = Color(0xFFCC0000),
    snowColorPrimary = Color(0xFFFFD700),
    snowColorSecondary = Color(0xFFFFD700),
    snowGlowPrimary = Color(0xFFFFFF00),
    snowGlowSecondary = Color(0xFFFFFF00),
    isZombieTheme = true
)

/**
 * isCodeFallTheme goes with the CodeFall palette, not the Winter one.
 */
val CodeFallAppColors = AppColors(
    backgroundDark = CodeFallDark,
    backgroundMedium = CodeFallMedium,
    backgroundLight = CodeFallLight,
    accent = CodeFallNeonGreen,
    accentLight = CodeFallNeonGreenLight,
    accentDark = CodeFallNeonGreenDark,

    highlight = CodeFallCyan,
    highlightBright = CodeFallCyanBright,

    dataBar = CodeFallDataBar,
    gridCell = CodeFallGridCell,
    gridBorder = CodeFallGridBorder,

    iconSunny = CodeFallSunny,
    iconCloudy = CodeFallCloudy,
    iconRain = CodeFallRain,
    iconStorm = CodeFallStorm,
    iconSnow = CodeFallSnow,
    iconTornado = CodeFallTornado,
    iconMoon = CodeFallMoon,

    // Rain and snow colors - all neon green
    rainColorPrimary = Color(0xFF00FF00),
    rainColorSecondary = Color(0xFF00FF00),
    snowColorPrimary = Color(0xFF00FF00),
    snowColorSecondary = Color(0xFF00FF00),
    snowGlowPrimary = Color(0xFF00AA00),
    snowGlowSecondary = Color(0xFF00AA00),

    isCodeFallTheme = true,
)

/**
 * Only four rain and snow colours are given; snowColorPrimary and snowColorSecondary fall back to the
 * AppColors defaults.
 */
val WinterAppColors = AppColors(
    backgroundDark = WinterDark,
    backgroundMedium = WinterMedium,
    backgroundLight = WinterLight,
    accent = WinterIcyBlue,
    accentLight = WinterIcyBlueLight,
    accentDark = WinterIcyBlueDark,
    highlight = WinterAurora,
    highlightBright = WinterAuroraBright,
    dataBar = WinterDataBar,
    gridCell = WinterGridCell,
    gridBorder = WinterGridBorder,
    iconSunny = WinterSunny,
    iconCloudy = WinterCloudy,
    iconRain = WinterRain,
    iconStorm = WinterStorm,
    iconSnow = WinterSnow,
    iconTornado = WinterTornado,
    iconMoon = WinterMoon,
    rainColorPrimary = Color(0xFFB0E0E6),
    rainColorSecondary = Color(0xFFB0E0E6),
    snowGlowPrimary = Color(0xFF98FB98),
    snowGlowSecondary = Color(0xFF98FB98),
    isWinterTheme = true,
)

/**
 * isCodeRedTheme is the flag set for this palette.
 */
val CodeRedAppColors = AppColors(
    backgroundDark = CodeRedDark,
    backgroundMedium = CodeRedMedium,
    backgroundLight = CodeRedLight,
    accent = CodeRedNeonRed,
    accentLight = CodeRedNeonRedLight,
    accentDark = CodeRedNeonRedDark,

    highlight = CodeRedOrange,
    highlightBright = CodeRedOrangeBright,

    dataBar = CodeRedDataBar,
    gridCell = CodeRedGridCell,
    gridBorder = CodeRedGridBorder,

    iconSunny = CodeRedSunny,
    iconCloudy = CodeRedCloudy,
    iconRain = CodeRedRain,
    iconStorm = CodeRedStorm,
    iconSnow = CodeRedSnow,
    iconTornado = CodeRedTornado,
    iconMoon = CodeRedMoon,

    // Rain and snow colors - shades of red
    rainColorPrimary = Color(0xFFFF0000),
    rainColorSecondary = Color(0xFFFF0000),
    snowColorPrimary = Color(0xFFFF0000),
    snowColorSecondary = Color(0xFFFF0000),
    snowGlowPrimary = Color(0xFFAA0000),
    snowGlowSecondary = Color(0xFFAA0000),
    isCodeRedTheme = true
)

/**
 * A static composition local: when the provided AppColors changes, Compose recomposes everything
 * under the provider, not only the places that read it. Code that reads it outside any
 * ZalmeRoThemeCore gets DefaultAppColors. DefaultAppColors sets no icon or rain/snow colours, so
 * in that case those fields keep the AppColors constructor defaults.
 */
val LocalAppColors = staticCompositionLocalOf { DefaultAppColors }

// Accessor for weather type colors
fun AppColors.getWeatherColor(weatherType: WeatherType): Color {
    // This when has no else branch, so it must cover every WeatherType for this to compile; a new
    // WeatherType value needs its own branch here. Colours come from whichever palette the
    // receiver is. For example, WeatherType.RAIN on ZombieAppColors gives ZombieRain, and on
    // DefaultAppColors it gives the AppColors default for iconRain.
    return when (weatherType) {
        WeatherType.SUNNY -> iconSunny
        WeatherType.CLOUDY -> iconCloudy
        WeatherType.RAIN -> iconRain
        WeatherType.STORM -> iconStorm
        WeatherType.SNOW -> iconSnow
        WeatherType.TORNADO -> iconTornado
        WeatherType.MOON -> iconMoon
    }
}

// --- Color Scheme ---
private val WeatherColorScheme = darkColorScheme(
    primary = WeatherOrange,
    onPrimary = WeatherWhite,
    primaryContainer = WeatherOrangeDark,
    onPrimaryContainer = WeatherWhite,

    secondary = WeatherYellow,
    onSecondary = WeatherBlueDark,
    secondaryContainer = WeatherBlueMedium,
    onSecondaryContainer = WeatherWhite,

    tertiary = WeatherBlueLight,
    onTertiary = WeatherWhite,

    background = WeatherBlueDark,
    onBackground = WeatherWhite,
    surface = WeatherBlueMedium,
    onSurface = WeatherWhite,
    surfaceVariant = WeatherGridCell,
    onSurfaceVariant = WeatherWhite,

    error = HotRed,
    onError = WeatherWhite,
)

// --- Weather Shapes ---
val WeatherShapes = Shapes(
    extraSmall = RoundedCornerShape(0.dp),
    small = RoundedCornerShape(0.dp),
    medium = RoundedCornerShape(0.dp),
    large = RoundedCornerShape(4.dp),
    extraLarge = RoundedCornerShape(4.dp)
)

// --- Weather Typography ---
val weatherTypography = Typography()

// --- Provide Themes ---

fun resolveAppColors(
    usePurpleTheme: Boolean = false,
    useInvertedTheme: Boolean = false,
    useZombieTheme: Boolean = false,
    useCodeFallTheme: Boolean = false,
    useWinterTheme: Boolean = false,
    useCodeRedTheme: Boolean = false
): AppColors = when {
    // Branches are tested top to bottom, so priority follows this order and not the parameter
    // order. With usePurpleTheme and useInvertedTheme both true, the result is InvertedAppColors.
    // With every flag true, inverted still wins. resolveColorScheme uses the same order, and the
    // two must stay in step, or the custom palette and the Material scheme would come from
    // different themes.
    useInvertedTheme -> InvertedAppColors
    usePurpleTheme -> PurpleRetroAppColors
    useCodeFallTheme -> CodeFallAppColors
    useCodeRedTheme -> CodeRedAppColors
    useZombieTheme -> ZombieAppColors
    // Winter is reached only when every other flag is false, so useWinterTheme together with any
    // other flag never picks WinterAppColors.
    useWinterTheme -> WinterAppColors
    else -> DefaultAppColors
}

/**
 * Every branch builds its scheme with darkColorScheme, the inverted one included. Each branch uses
 * the same named colour constants as its AppColors palette. The common mapping is primary =
 * accent, primaryContainer = accentDark, secondary = highlight, tertiary = backgroundLight,
 * background = backgroundDark, surface = backgroundMedium and surfaceVariant = gridCell. Material
 * components and palette-driven drawing therefore agree on colours. Each call for a non-default
 * theme builds a new ColorScheme, while the default branch returns the shared WeatherColorScheme.
 */
fun resolveColorScheme(
    usePurpleTheme: Boolean = false,
    useInvertedTheme: Boolean = false,
    useZombieTheme: Boolean = false,
    useCodeFallTheme: Boolean = false,
    useWinterTheme: Boolean = false,
    useCodeRedTheme: Boolean = false
): androidx.compose.material3.ColorScheme = when {
    // The roles take the inverted palette's constants, so background is InvertedBackgroundLight,
    // the value InvertedAppColors stores as backgroundDark. The on-colours use InvertedTextPrimary
    // instead of WeatherWhite, which matches the textPrimary set only in that palette. onSecondary
    // is InvertedBackgroundLight. The error pair stays HotRed on WeatherWhite, as in most
    // branches.
    useInvertedTheme -> darkColorScheme(
        primary = InvertedAccent,
        onPrimary = InvertedTextPrimary,
        primaryContainer = InvertedAccentDark,
        onPrimaryContainer = InvertedTextPrimary,
        secondary = InvertedHighlight,
        onSecondary = InvertedBackgroundLight,
        secondaryContainer = InvertedBackgroundMedium,
        onSecondaryContainer = InvertedTextPrimary,
        tertiary = InvertedBackgroundDark,
        onTertiary = InvertedTextPrimary,
        background = InvertedBackgroundLight,
        onBackground = InvertedTextPrimary,
        surface = InvertedBackgroundMedium,
        onSurface = InvertedTextPrimary,
        surfaceVariant = InvertedGridCell,
        onSurfaceVariant = InvertedTextPrimary,
        error = HotRed,
        onError = WeatherWhite,
    )
    // Uses the same constants as PurpleRetroAppColors in the common role mapping. White
    // (WeatherWhite) is used for every on-colour except onSecondary, which is the darkest purple
    // so text stays readable on the cyan secondary.
    usePurpleTheme -> darkColorScheme(
        primary = RetroFutureNeonPink,
        onPrimary = WeatherWhite,
        primaryContainer = RetroFutureNeonPinkDark,
        onPrimaryContainer = WeatherWhite,
        secondary = RetroFutureCyan,
        onSecondary = RetroFuturePurpleDark,
        secondaryContainer = RetroFuturePurpleMedium,
        onSecondaryContainer = WeatherWhite,
        tertiary = RetroFuturePurpleLight,
        onTertiary = WeatherWhite,
        background = RetroFuturePurpleDark,
        onBackground = WeatherWhite,
        surface = RetroFuturePurpleMedium,
        onSurface = WeatherWhite,
        surfaceVariant = RetroFutureGridCell,
        onSurfaceVariant = WeatherWhite,
        error = HotRed,
        onError = WeatherWhite,
    )
    // Same role mapping, fed by the CodeFall constants. onSecondary is CodeFallDark, the other
    // on-colours are WeatherWhite, and errors keep HotRed.
    useCodeFallTheme -> darkColorScheme(
        primary = CodeFallNeonGreen,
        onPrimary = WeatherWhite,
        primaryContainer = CodeFallNeonGreenDark,
        onPrimaryContainer = WeatherWhite,
        secondary = CodeFallCyan,
        onSecondary = CodeFallDark,
        secondaryContainer = CodeFallMedium,
        onSecondaryContainer = WeatherWhite,
        tertiary = CodeFallLight,
        onTertiary = WeatherWhite,
        background = CodeFallDark,
        onBackground = WeatherWhite,
        surface = CodeFallMedium,
        onSurface = WeatherWhite,
        surfaceVariant = CodeFallGridCell,
        onSurfaceVariant = WeatherWhite,
        error = HotRed,
        onError = WeatherWhite,
    )
    // This is the only branch whose error colour is not HotRed. It is CodeRedNeonRed, the same
    // constant as primary, so in this theme error surfaces and primary surfaces share one colour.
    useCodeRedTheme -> darkColorScheme(
        primary = CodeRedNeonRed,
        onPrimary = WeatherWhite,
        primaryContainer = CodeRedNeonRedDark,
        onPrimaryContainer = WeatherWhite,
        secondary = CodeRedOrange,
        onSecondary = CodeRedDark,
        secondaryContainer = CodeRedMedium,
        onSecondaryContainer = WeatherWhite,
        tertiary = CodeRedLight,
        onTertiary = WeatherWhite,
        background = CodeRedDark,
        onBackground = WeatherWhite,
        surface = CodeRedMedium,
        onSurface = WeatherWhite,
        surfaceVariant = CodeRedGridCell,
        onSurfaceVariant = WeatherWhite,
        error = CodeRedNeonRed,
        onError = WeatherWhite,
    )
    // Zombie constants in the common mapping: ZombieNeonGreen as primary, ZombieCyan as secondary
    // and ZombieDark both as background and as onSecondary.
    useZombieTheme -> darkColorScheme(
        primary = ZombieNeonGreen,
        onPrimary = WeatherWhite,
        primaryContainer = ZombieNeonGreenDark,
        onPrimaryContainer = WeatherWhite,
        secondary = ZombieCyan,
        onSecondary = ZombieDark,
        secondaryContainer = ZombieMedium,
        onSecondaryContainer = WeatherWhite,
        tertiary = ZombieLight,
        onTertiary = WeatherWhite,
        background = ZombieDark,
        onBackground = WeatherWhite,
        surface = ZombieMedium,
        onSurface = WeatherWhite,
        surfaceVariant = ZombieGridCell,
        onSurfaceVariant = WeatherWhite,
        error = HotRed,
        onError = WeatherWhite,
    )
    // Winter constants in the common mapping. When no flag is true, the else branch returns
    // WeatherColorScheme, whose Weather* constants fill the same roles as DefaultAppColors.
    useWinterTheme -> darkColorScheme(
        primary = WinterIcyBlue,
        onPrimary = WeatherWhite,
        primaryContainer = WinterIcyBlueDark,
        onPrimaryContainer = WeatherWhite,
        secondary = WinterAurora,
        onSecondary = WinterDark,
        secondaryContainer = WinterMedium,
        onSecondaryContainer = WeatherWhite,
        tertiary = WinterLight,
        onTertiary = WeatherWhite,
        background = WinterDark,
        onBackground = WeatherWhite,
        surface = WinterMedium,
        onSurface = WeatherWhite,
        surfaceVariant = WinterGridCell,
        onSurfaceVariant = WeatherWhite,
        error = HotRed,
        onError = WeatherWhite,
    )
    else -> WeatherColorScheme
}

/**
 * Wraps content in both theme layers at once. The same flag values drive the palette choice and
 * the scheme choice, so the two always come from the same theme.
 */
@Composable
fun ZalmeRoThemeCore(
    usePurpleTheme: Boolean = false,
    useInvertedTheme: Boolean = false,
    useZombieTheme: Boolean = false,
    useCodeFallTheme: Boolean = false,
    useWinterTheme: Boolean = false,
    useCodeRedTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // Arguments are positional, in the parameter order purple, inverted, zombie, code fall,
    // winter, code red. This differs from the order in which the branches are tested. Swapping two
    // of them here would quietly select a different theme.
    val appColors = resolveAppColors(usePurpleTheme, useInvertedTheme, useZombieTheme, useCodeFallTheme, useWinterTheme, useCodeRedTheme)
    // Same positional order as the line above. Because the two resolvers share their branch order,
    // identical flags always give a palette and a scheme from the same theme.
    val colorScheme = resolveColorScheme(usePurpleTheme, useInvertedTheme, useZombieTheme, useCodeFallTheme, useWinterTheme, useCodeRedTheme)

    // The provider sits outside MaterialTheme, so content under MaterialTheme sees LocalAppColors
    // as well as the Material scheme, shapes and typography.
    CompositionLocalProvider(
        LocalAppColors provides appColors
    ) {
        // WeatherShapes gives square corners (0.dp) for extraSmall, small and medium, and 4.dp
        // rounding for large and extraLarge. Typography is a plain Typography(), so all text
        // styles are the Material 3 defaults. Content is passed straight through to MaterialTheme.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = WeatherShapes,
            typography = weatherTypography,
            content = content
        )
    }
}
