/*
 * Starts the app by initializing the Mobile Ads SDK, reading an optional game name from the
 * launching intent and building the Compose UI. Six theme flags are copied from a SettingsManager
 * into remembered Compose state and passed to ZalmeRoTheme. The callbacks handed to ZalmeRoApp are
 * the only places these flags change: each writes the SettingsManager property and then the
 * matching state, which makes the theme recompose.
 */
package com.zalmero

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.google.android.gms.ads.MobileAds
import com.zalmero.android.ZalmeRoTheme
import com.zalmero.data.SettingsManager
import com.zalmero.ui.theme.LocalAppColors

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize the Mobile Ads SDK
        MobileAds.initialize(this) {}

        // Null when the intent carries no "LAUNCH_GAME" extra. It is read once per onCreate and
        // handed to ZalmeRoApp as initialGame.
        val launchGame = intent.getStringExtra("LAUNCH_GAME")

        setContent {
            // remember keeps one SettingsManager across recompositions, so every callback below
            // writes to the same instance the flags were read from.
            val settingsManager = remember { SettingsManager() }
            
            // Each flag is read from the manager only on first composition and is not re-read
            // afterwards. A change made to the manager alone would not reach these states, so the
            // callbacks must set both.
            var usePurpleTheme by remember { mutableStateOf(settingsManager.isPurpleThemeEnabled) }
            var useInvertedTheme by remember { mutableStateOf(settingsManager.isInvertedThemeEnabled) }
            var useZombieTheme by remember { mutableStateOf(settingsManager.isZombieThemeEnabled) }
            var useCodeFallTheme by remember { mutableStateOf(settingsManager.isCodeFallThemeEnabled) }
            var useWinterTheme by remember { mutableStateOf(settingsManager.isWinterThemeEnabled) }
            var useCodeRedTheme by remember { mutableStateOf(settingsManager.isCodeRedThemeEnabled) }

            // Applying the custom theme based on toggle state
            ZalmeRoTheme(
                usePurpleTheme = usePurpleTheme,
                useInvertedTheme = useInvertedTheme,
                useZombieTheme = useZombieTheme,
                useCodeFallTheme = useCodeFallTheme,
                useWinterTheme = useWinterTheme,
                useCodeRedTheme = useCodeRedTheme
            ) {
                // Read inside ZalmeRoTheme so the colors come from the theme just chosen by
                // the flags above.
                val colors = LocalAppColors.current
                // Fills the whole screen with the chosen theme's backgroundDark, so toggling a
                // flag also changes this backdrop.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = colors.backgroundDark // Using dynamic color
                ) {
                    // Each onEnable callback stores the value in the manager and then sets the
                    // state to the same value. onResetThemes calls resetThemes and sets all six
                    // state flags to false directly, without re-reading them from the manager.
                    ZalmeRoApp(
                        initialGame = launchGame,
                        onEnablePurpleTheme = { enabled -> 
                            settingsManager.isPurpleThemeEnabled = enabled
                            usePurpleTheme = enabled 
                        },
                        onEnableInvertedTheme = { enabled -> 
                            settingsManager.isInvertedThemeEnabled = enabled
                            useInvertedTheme = enabled 
                        },
                        onEnableZombieTheme = { enabled ->
                            settingsManager.isZombieThemeEnabled = enabled
                            useZombieTheme = enabled
                        },
                        onEnableCodeFallTheme = { enabled ->
                            settingsManager.isCodeFallThemeEnabled = enabled
                            useCodeFallTheme = enabled
                        },
                        onEnableWinterTheme = { enabled ->
                            settingsManager.isWinterThemeEnabled = enabled
                            useWinterTheme = enabled
                        },
                        onEnableCodeRedTheme = { enabled ->
                            settingsManager.isCodeRedThemeEnabled = enabled
                            useCodeRedTheme = enabled
                        },
                        onResetThemes = {
                            settingsManager.resetThemes()
                            usePurpleTheme = false
                            useInvertedTheme = false
                            useZombieTheme = false
                            useCodeFallTheme = false
                            useWinterTheme = false
                            useCodeRedTheme = false
                        }
                    )
                }
            }
        }
    }
}
