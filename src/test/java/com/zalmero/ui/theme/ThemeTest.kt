package com.zalmero.ui.theme

import androidx.compose.ui.text.font.FontFamily
import com.zalmero.model.WeatherType
import com.zalmero.model.color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ThemeTest {

    @Test
    fun resolveAppColorsPicksPaletteByFlagWithDocumentedPriority() {
        assertSame(DefaultAppColors, resolveAppColors())
        assertSame(PurpleRetroAppColors, resolveAppColors(usePurpleTheme = true))
        assertSame(ZombieAppColors, resolveAppColors(useZombieTheme = true))
        assertSame(WinterAppColors, resolveAppColors(useWinterTheme = true))
        // Priority: inverted, purple, code fall, code red, zombie, winter
        assertSame(InvertedAppColors, resolveAppColors(true, true, true, true, true, true))
        assertSame(PurpleRetroAppColors, resolveAppColors(true, false, true, true, true, true))
        assertSame(CodeFallAppColors, resolveAppColors(false, false, true, true, true, true))
        assertSame(CodeRedAppColors, resolveAppColors(false, false, true, false, true, true))
        assertSame(ZombieAppColors, resolveAppColors(false, false, true, false, true, false))
    }

    @Test
    fun palettesHoldTheirNamedColoursInAppColorsSlots() {
        // palette, backgroundDark, accent, highlight, dataBar, gridCell, gridBorder, flags
        val rows = listOf(
            listOf(DefaultAppColors, WeatherBlueDark, WeatherOrange, WeatherYellow, WeatherDataBar, WeatherGridCell, WeatherGridBorder, ""),
            listOf(PurpleRetroAppColors, RetroFuturePurpleDark, RetroFutureNeonPink, RetroFutureCyan, RetroFutureDataBar, RetroFutureGridCell, RetroFutureGridBorder, "purple"),
            listOf(InvertedAppColors, InvertedBackgroundLight, InvertedAccent, InvertedHighlight, InvertedDataBar, InvertedGridCell, InvertedGridBorder, "inverted"),
            listOf(ZombieAppColors, ZombieDark, ZombieNeonGreen, ZombieCyan, ZombieDataBar, ZombieGridCell, ZombieGridBorder, "zombie"),
            listOf(CodeFallAppColors, CodeFallDark, CodeFallNeonGreen, CodeFallCyan, CodeFallDataBar, CodeFallGridCell, CodeFallGridBorder, "codefall"),
            listOf(WinterAppColors, WinterDark, WinterIcyBlue, WinterAurora, WinterDataBar, WinterGridCell, WinterGridBorder, "winter"),
            listOf(CodeRedAppColors, CodeRedDark, CodeRedNeonRed, CodeRedOrange, CodeRedDataBar, CodeRedGridCell, CodeRedGridBorder, "codered")
        )
        for (row in rows) {
            val c = row[0] as AppColors
            assertEquals(row.subList(1, 8), listOf(c.backgroundDark, c.accent, c.highlight, c.dataBar, c.gridCell, c.gridBorder,
                listOfNotNull("purple".takeIf { c.isPurpleTheme }, "inverted".takeIf { c.isInvertedTheme },
                    "zombie".takeIf { c.isZombieTheme }, "codefall".takeIf { c.isCodeFallTheme },
                    "winter".takeIf { c.isWinterTheme }, "codered".takeIf { c.isCodeRedTheme }).joinToString()))
        }
        // Only the inverted palette sets dark text; the others keep the light defaults.
        assertEquals(listOf(InvertedTextPrimary, InvertedTextSecondary), listOf(InvertedAppColors.textPrimary, InvertedAppColors.textSecondary))
        assertEquals(listOf(WeatherWhite, WeatherGray), listOf(ZombieAppColors.textPrimary, ZombieAppColors.textSecondary))
        assertEquals(InvertedAccentDark, InvertedAppColors.accentDark)
    }

    @Test
    fun getWeatherColorMapsEachTypeToItsIconColour() {
        val purple = listOf(PurpleSunny, PurpleCloudy, PurpleRain, PurpleStorm, PurpleSnow, PurpleTornado, PurpleMoon)
        assertEquals(purple, WeatherType.entries.map { PurpleRetroAppColors.getWeatherColor(it) })
        // The default palette's icons are WeatherType's own colours.
        assertEquals(WeatherType.entries.map { it.color }, WeatherType.entries.map { DefaultAppColors.getWeatherColor(it) })
        assertEquals(listOf(SunnyYellow, HotRed), listOf(WeatherType.SUNNY.color, WeatherType.MOON.color))
    }

    @Test
    fun emojiFontReadsTheFontSetAfterLoad() {
        EmojiFontProvider.customEmojiFont = FontFamily.Monospace
        try {
            assertSame(FontFamily.Monospace, emojiFont)
        } finally {
            EmojiFontProvider.customEmojiFont = null
        }
    }
}
