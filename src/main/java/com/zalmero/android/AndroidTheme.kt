/*
 * Wraps the shared theme core for Android. It works out a palette from six theme flags, colors the
 * window's status and navigation bars from that palette, and then renders content through
 * ZalmeRoThemeCore with the same flags.
 */
package com.zalmero.android

import android.app.Activity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

import com.zalmero.ui.theme.ZalmeRoThemeCore
import com.zalmero.ui.theme.resolveAppColors

@Composable
fun ZalmeRoTheme(
    usePurpleTheme: Boolean,
    useInvertedTheme: Boolean,
    useZombieTheme: Boolean,
    useCodeFallTheme: Boolean,
    useWinterTheme: Boolean,
    useCodeRedTheme: Boolean,
    content: @Composable () -> Unit
) {
    // The palette is used here only to pick the bar colors; the core is passed the raw flags, not
    // this palette.
    val baseTheme = resolveAppColors(
        usePurpleTheme,
        useInvertedTheme,
        useZombieTheme,
        useCodeFallTheme,
        useWinterTheme,
        useCodeRedTheme
    )

    val view = LocalView.current

    // Preview rendering has no Activity window, so bar styling is skipped in edit mode.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, which keeps the bar colors in step
        // with the current flags.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = baseTheme.backgroundDark.toArgb()
            window.navigationBarColor = baseTheme.dataBar.toArgb()

            val insetsController = WindowCompat.getInsetsController(window, view)
            // Dark status bar icons are requested only when the inverted theme is on.
            insetsController.isAppearanceLightStatusBars = useInvertedTheme
        }
    }

    ZalmeRoThemeCore(
        usePurpleTheme,
        useInvertedTheme,
        useZombieTheme,
        useCodeFallTheme,
        useWinterTheme,
        useCodeRedTheme,
        content
    )
}
