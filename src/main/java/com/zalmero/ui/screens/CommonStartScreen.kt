package com.zalmero.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.audio.AudioPlayer
import com.zalmero.data.SecretsManager
import com.zalmero.data.SettingsManager
import com.zalmero.model.GameMode
import com.zalmero.ui.components.CommonCombinationLock
import com.zalmero.ui.components.CommonTrackSelectionScreen
import com.zalmero.ui.components.ForecastBar
import com.zalmero.ui.components.OptionsMenu
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.WeatherGray
import com.zalmero.ui.theme.WeatherWhite

/**
 * Common Start Screen
 * 
 * Game mode selection, unlocked mini-games, combination lock and options.
 * 
 * @param onStartGame Callback fired when a game mode is selected with the chosen mode
 * @param hasSavedGame Whether there's a saved game to continue
 * @param onContinueGame Callback fired when Continue button is pressed
 * @param audioPlayer Audio player for music controls (optional)
 * @param settingsManager Settings manager for persisting audio preferences
 * @param secretsManager Secrets manager for the combination lock and mini-game unlocks
 * @param getHighScore Function to get high score for a game mode
 * @param onSecretUnlocked Callback when secret is unlocked with secret id
 * @param onOpenSecretMenu Callback to open the secrets menu
 * @param onResetThemes Callback to reset all themes to default
 * @param isPurpleThemeUnlocked Whether purple theme achievement has been earned
 * @param isPurpleThemeEnabled Whether purple theme is currently enabled
 * @param onPurpleThemeToggle Callback when purple theme is toggled
 * @param isZombieThemeUnlocked Whether zombie theme achievement has been earned
 * @param isZombieThemeEnabled Whether zombie theme is currently enabled
 * @param onZombieThemeToggle Callback when zombie theme is toggled
 * @param isCodeFallThemeUnlocked Whether code fall theme achievement has been earned
 * @param isCodeFallThemeEnabled Whether code fall theme is currently enabled
 * @param onCodeFallThemeToggle Callback when code fall theme is toggled
 * @param isWinterThemeUnlocked Whether winter theme achievement has been earned
 * @param isWinterThemeEnabled Whether winter theme is currently enabled
 * @param onWinterThemeToggle Callback when winter theme is toggled
 * @param isInvertedThemeUnlocked Whether the inverted theme secret has been unlocked
 * @param isInvertedThemeEnabled Whether the inverted theme is currently enabled
 * @param onInvertedThemeToggle Callback to toggle inverted theme
 * @param onFactoryReset Callback to reset settings
 * @param isDrizzleEnabled Whether the drizzle weather effect is enabled
 * @param onDrizzleToggle Callback when drizzle effect is toggled
 * @param drizzleRainEffect Composable for the global rain effect
 */
@Composable
fun CommonStartScreen(
    onStartGame: (GameMode) -> Unit,
    hasSavedGame: Boolean = false,
    onContinueGame: () -> Unit = {},
    audioPlayer: AudioPlayer? = null,
    settingsManager: SettingsManager? = null,
    secretsManager: SecretsManager? = null,
    getHighScore: (GameMode) -> Int = { 0 },
    onSecretUnlocked: (String) -> Unit = {},
    onOpenSecretMenu: () -> Unit = {},
    onResetThemes: () -> Unit = {},
    isPurpleThemeUnlocked: Boolean = false,
    isPurpleThemeEnabled: Boolean = false,
    onPurpleThemeToggle: (Boolean) -> Unit = {},
    isZombieThemeUnlocked: Boolean = false,
    isZombieThemeEnabled: Boolean = false,
    onZombieThemeToggle: (Boolean) -> Unit = {},
    isCodeFallThemeUnlocked: Boolean = false,
    isCodeFallThemeEnabled: Boolean = false,
    onCodeFallThemeToggle: (Boolean) -> Unit = {},
    isWinterThemeUnlocked: Boolean = false,
    isWinterThemeEnabled: Boolean = false,
    onWinterThemeToggle: (Boolean) -> Unit = {},
    isInvertedThemeUnlocked: Boolean = false,
    isInvertedThemeEnabled: Boolean = false,
    onInvertedThemeToggle: (Boolean) -> Unit = {},
    isCodeRedThemeUnlocked: Boolean = false,
    isCodeRedThemeEnabled: Boolean = false,
    onCodeRedThemeToggle: (Boolean) -> Unit = {},
    isDrizzleEnabled: Boolean = false,
    onDrizzleToggle: (Boolean) -> Unit = {},
    isSnowEnabled: Boolean = false,
    onSnowToggle: (Boolean) -> Unit = {},
    onFactoryReset: () -> Unit = {},
    onPlaySnake: () -> Unit = {},
    onPlayPong: () -> Unit = {},
    onPlayBreakout: () -> Unit = {},
    onPlayVirus: () -> Unit = {},
    onPlayMemoryMatch: () -> Unit = {},
    onPlayUpperAtmosphere: () -> Unit = {},
    drizzleRainEffect: @Composable (() -> Unit) -> Unit = {},
    adContent: @Composable () -> Unit = {},
    onPlayTrackPreview: (Int) -> Unit = {}
) {
    val colors = LocalAppColors.current
    var showOptionsMenu by remember { mutableStateOf(false) }
    var showTrackSelection by remember { mutableStateOf(false) }
    var showSolarFlare by remember { mutableStateOf(false) }
    var showStormSurge by remember { mutableStateOf(false) }
    var showRainDance by remember { mutableStateOf(false) }
    var showDayNight by remember { mutableStateOf(false) }
    var showLuckyEights by remember { mutableStateOf(false) }
    var showDrizzle by remember { mutableStateOf(false) }
    // These settings are read from storage once, when the screen first enters composition. They
    // are not re-read on later recompositions, so every handler below must update both the local
    // state and storage. Without a settings manager the fallbacks apply: music on, music volume
    // 0.5, no explicit track set, sfx 1.0, drizzle and snow 0.3, sync off.
    var isMusicEnabled by remember { mutableStateOf(settingsManager?.isMusicEnabled ?: true) }
    var musicVolume by remember { mutableFloatStateOf(settingsManager?.musicVolume ?: 0.5f) }
    // An empty set here means no explicit track choice. The options menu treats that as every
    // available track being enabled.
    var enabledTracks by remember { mutableStateOf(settingsManager?.enabledTracks ?: emptySet()) }
    var sfxVolume by remember { mutableFloatStateOf(settingsManager?.sfxVolume ?: 1.0f) }
    var drizzleVolume by remember { mutableFloatStateOf(settingsManager?.drizzleVolume ?: 0.3f) }
    var snowVolume by remember { mutableFloatStateOf(settingsManager?.snowVolume ?: 0.3f) }
    var isMusicSyncEnabled by remember { mutableStateOf(settingsManager?.isMusicSyncEnabled ?: false) }
    
    // Main layout
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        colors.backgroundDark,
                        colors.backgroundMedium,
                        colors.backgroundDark
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Layer 1: Main content and ADs
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(40.dp))

            // Channel sign
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.dataBar)
                    .border(2.dp, colors.gridBorder, RoundedCornerShape(12.dp))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "THE PENGUIN CHANNEL",
                            style = MaterialTheme.typography.labelSmall,
                            color = WeatherGray,
                            letterSpacing = 3.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "Jazzy On The 8s",
                            style = MaterialTheme.typography.headlineLarge,
                            color = WeatherWhite,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 2.sp
                        )
                    }
                }
                
                // Accent gradient strip
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    colors.accentDark,
                                    colors.accent,
                                    colors.accentLight,
                                    colors.accent,
                                    colors.accentDark
                                )
                            )
                        )
                )

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Match 3 or more",
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.highlight,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(32.dp))
            
            // Combination Lock - Entry point for secrets
            if (secretsManager != null) {
                CommonCombinationLock(
                    baseSecretsManager = secretsManager,
                    onSecretUnlocked = { secret ->
                        // Handle specific secret unlock effects
                        when (secret.id) {
                            "solar_flare" -> showSolarFlare = true
                            "storm_surge" -> showStormSurge = true
                            "rain_dance" -> showRainDance = true
                            "day_night" -> showDayNight = true
                            "lucky_8s" -> showLuckyEights = true
                            "drizzle" -> showDrizzle = true
                        }
                        // Invoke the general callback as well
                        onSecretUnlocked(secret.id)
                    },
                    onResetThemes = onResetThemes,
                    audioPlayer = audioPlayer,
                    isPurpleThemeEnabled = isPurpleThemeEnabled
                )
            } else {
                // Placeholder if secrets manager not provided
                Text(
                    text = "\u2600\ufe0f \u2601\ufe0f \ud83c\udf27\ufe0f \u26c8\ufe0f \u2744\ufe0f \ud83c\udf2a\ufe0f \ud83c\udf19",
                    fontSize = 28.sp
                )
            }
            
            // Mode Selection (scrollable middle section)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(androidx.compose.foundation.rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The enclosing column takes the remaining height and scrolls on its own. This
                // keeps the combination lock above it and the ticker and ad below it fixed in
                // place however many buttons are unlocked.
                Spacer(modifier = Modifier.height(24.dp))
                
                // Continue Button (if saved game exists)
                if (hasSavedGame) {
                    Column(
                        modifier = Modifier.padding(horizontal = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Continue is shown only when a saved game is reported, and it sits above
                        // the mode list so it is the first choice.
                        ContinueButton(onClick = onContinueGame)
                        Spacer(modifier = Modifier.height(24.dp))
                    }
                }
                
                // Check which secret games are unlocked
                val snakeUnlocked = secretsManager?.isSecretUnlocked("storm_chaser") == true
                val pongUnlocked = secretsManager?.isSecretUnlocked("tornado_alley") == true
                val breakoutUnlocked = secretsManager?.isSecretUnlocked("cloud_nine") == true
                val virusUnlocked = secretsManager?.isSecretUnlocked("dev_room") == true
                val memoryMatchUnlocked = secretsManager?.isSecretUnlocked("memory_lane") == true
                val upperAtmosphereUnlocked = secretsManager?.isSecretUnlocked("upper_atmosphere") == true
                // This flag gates both the two-column layout and the phone mini-game section. If
                // it is false, a wide screen still uses the single-column layout.
                val hasSecretGames = snakeUnlocked || pongUnlocked || breakoutUnlocked || virusUnlocked || memoryMatchUnlocked || upperAtmosphereUnlocked
                
                // Use adaptive layout for mini-games on larger screens
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // 600 dp of available width, measured inside the scroll column rather than
                    // across the whole screen, is the cutoff for the side-by-side layout.
                    val isTablet = maxWidth >= 600.dp
                    
                    // Both branches list the same mini-games in the same order with the same score
                    // keys. Adding a game means editing both lists.
                    if (isTablet && hasSecretGames) {
                        // Tablet layout: Forecast modes on left, mini-games on right
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 24.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Forecast Mode Column
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = "FORECAST MODE",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = WeatherWhite,
                                    letterSpacing = 2.sp
                                )
                                
                                Spacer(modifier = Modifier.height(16.dp))
                                
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    // Buttons follow the declaration order of GameMode, so
                                    // reordering the enum reorders this list in both layouts.
                                    GameMode.entries.forEach { mode ->
                                        GameModeButton(
                                            mode = mode,
                                            highScore = getHighScore(mode),
                                            onClick = { onStartGame(mode) }
                                        )
                                    }
                                }
                            }
                            
                            // Mini-Games Column
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = "MINI-GAMES",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = WeatherWhite,
                                    letterSpacing = 2.sp
                                )
                                
                                Spacer(modifier = Modifier.height(16.dp))
                                
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    if (snakeUnlocked) {
                                        MiniGameButton(
                                            title = "SNAKE",
                                            subtitle = "Classic snake game",
                                            highScore = secretsManager?.getSecretGameHighScore("snake"),
                                            onClick = onPlaySnake
                                        )
                                    }
                                    if (pongUnlocked) {
                                        MiniGameButton(
                                            title = "PONG",
                                            subtitle = "Retro paddle game",
                                            highScore = secretsManager?.getSecretGameHighScore("pong"),
                                            onClick = onPlayPong
                                        )
                                    }
                                    if (breakoutUnlocked) {
                                        MiniGameButton(
                                            title = "BREAKOUT",
                                            subtitle = "Break the blocks",
                                            highScore = secretsManager?.getSecretGameHighScore("breakout"),
                                            onClick = onPlayBreakout
                                        )
                                    }
                                    if (virusUnlocked) {
                                        MiniGameButton(
                                            title = "VIRUS",
                                            subtitle = "Cure the outbreak",
                                            highScore = secretsManager?.getSecretGameHighScore("virus"),
                                            onClick = onPlayVirus
                                        )
                                    }
                                    if (memoryMatchUnlocked) {
                                        MiniGameButton(
                                            title = "MEMORY",
                                            subtitle = "Match the pairs",
                                            highScore = secretsManager?.getSecretGameHighScore("memory_match"),
                                            onClick = onPlayMemoryMatch
                                        )
                                    }
                                    if (upperAtmosphereUnlocked) {
                                        MiniGameButton(
                                            title = "ATMOSPHERE",
                                            subtitle = "Dodge meteors",
                                            highScore = secretsManager?.getSecretGameHighScore("upper_atmosphere"),
                                            onClick = onPlayUpperAtmosphere
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // Phone layout: Forecast modes on top, mini-games below
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // SELECT FORECAST MODE Title
                            Text(
                                text = "SELECT FORECAST MODE",
                                style = MaterialTheme.typography.titleMedium,
                                color = WeatherWhite,
                                letterSpacing = 2.sp
                            )
                            
                            Spacer(modifier = Modifier.height(20.dp))
                            
                            // Game Mode Buttons
                            Column(
                                modifier = Modifier.padding(horizontal = 32.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                GameMode.entries.forEach { mode ->
                                    GameModeButton(
                                        mode = mode,
                                        highScore = getHighScore(mode),
                                        onClick = { onStartGame(mode) }
                                    )
                                }
                            }
                            
                            // Mini-games section (shown when any are unlocked)
                            if (hasSecretGames) {
                                Spacer(modifier = Modifier.height(16.dp))
                                
                                Text(
                                    text = "MINI-GAMES",
                                    style = MaterialTheme.typography.titleSmall,
                                    color = WeatherGray,
                                    letterSpacing = 2.sp
                                )
                                
                                Spacer(modifier = Modifier.height(8.dp))
                                
                                Column(
                                    modifier = Modifier.padding(horizontal = 32.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    if (snakeUnlocked) {
                                        MiniGameButton(
                                            title = "SNAKE",
                                            subtitle = "Classic snake game",
                                            highScore = secretsManager?.getSecretGameHighScore("snake"),
                                            onClick = onPlaySnake
                                        )
                                    }
                                    
                                    if (pongUnlocked) {
                                        MiniGameButton(
                                            title = "PONG",
                                            subtitle = "Retro paddle game",
                                            highScore = secretsManager?.getSecretGameHighScore("pong"),
                                            onClick = onPlayPong
                                        )
                                    }
                                    
                                    if (breakoutUnlocked) {
                                        MiniGameButton(
                                            title = "BREAKOUT",
                                            subtitle = "Break the blocks",
                                            highScore = secretsManager?.getSecretGameHighScore("breakout"),
                                            onClick = onPlayBreakout
                                        )
                                    }
                                    
                                    if (virusUnlocked) {
                                        MiniGameButton(
                                            title = "VIRUS",
                                            subtitle = "Cure the outbreak",
                                            highScore = secretsManager?.getSecretGameHighScore("virus"),
                                            onClick = onPlayVirus
                                        )
                                    }
                                    
                                    if (memoryMatchUnlocked) {
                                        MiniGameButton(
                                            title = "MEMORY",
                                            subtitle = "Match the pairs",
                                            highScore = secretsManager?.getSecretGameHighScore("memory_match"),
                                            onClick = onPlayMemoryMatch
                                        )
                                    }
                                    
                                    if (upperAtmosphereUnlocked) {
                                        MiniGameButton(
                                            title = "ATMOSPHERE",
                                            subtitle = "Dodge meteors",
                                            highScore = secretsManager?.getSecretGameHighScore("upper_atmosphere"),
                                            onClick = onPlayUpperAtmosphere
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // Options Button
                OptionsButton(onClick = { showOptionsMenu = true })
                Spacer(modifier = Modifier.height(16.dp))
            }
            
            // Ticker at bottom with credits
            val credits = listOf(
                "JAZZY ON THE 8s",
                "Jordan Vale",
                "SWAP ADJACENT ICONS",
                "MATCH 3 OR MORE",
                "CREATE SPECIAL WEATHER EVENTS"
            )
            
            // The credits ticker lies outside the scrolling column, so it stays visible at the
            // bottom.
            ForecastBar(texts = credits)

            // Ad content
            adContent()
        }

        // Layer 2: Global Overlays
        // Options Menu Overlay
        if (showOptionsMenu) {
            // With no audio player this list is empty, so the menu shows zero total tracks.
            val availableTracks = audioPlayer?.getAllAvailableTracks() ?: emptyList()
            // An empty set counts as all tracks enabled, so 12 available tracks with an empty set
            // shows 12 of 12. A non-empty set shows its own size, for example 5 of 12.
            val enabledCount = if (enabledTracks.isEmpty()) availableTracks.size else enabledTracks.size
            
            OptionsMenu(
                onClose = { showOptionsMenu = false },
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                onMusicEnabledChanged = {
                    audioPlayer?.setMusicEnabled(!isMusicEnabled)
                    isMusicEnabled = audioPlayer?.isMusicEnabled() ?: false
                    settingsManager?.isMusicEnabled = isMusicEnabled
                },
                onMusicVolumeChanged = { newValue ->
                    audioPlayer?.setMusicVolume(newValue)
                    musicVolume = newValue
                    settingsManager?.musicVolume = newValue
                },
                totalTracksCount = availableTracks.size,
                enabledTracksCount = enabledCount,
                onSelectTracks = { showTrackSelection = true },
                hasUnlockedSecrets = (secretsManager?.getUnlockedCount() ?: 0) > 0,
                onViewAchievements = {
                    showOptionsMenu = false
                    onOpenSecretMenu()
                },
                isPurpleThemeUnlocked = isPurpleThemeUnlocked,
                isPurpleThemeEnabled = isPurpleThemeEnabled,
                onPurpleThemeToggle = onPurpleThemeToggle,
                isZombieThemeUnlocked = isZombieThemeUnlocked,
                isZombieThemeEnabled = isZombieThemeEnabled,
                onZombieThemeToggle = onZombieThemeToggle,
                isCodeFallThemeUnlocked = isCodeFallThemeUnlocked,
                isCodeFallThemeEnabled = isCodeFallThemeEnabled,
                onCodeFallThemeToggle = onCodeFallThemeToggle,
                isWinterThemeUnlocked = isWinterThemeUnlocked,
                isWinterThemeEnabled = isWinterThemeEnabled,
                onWinterThemeToggle = onWinterThemeToggle,
                isInvertedThemeUnlocked = isInvertedThemeUnlocked,
                isInvertedThemeEnabled = isInvertedThemeEnabled,
                onInvertedThemeToggle = onInvertedThemeToggle,
                isCodeRedThemeUnlocked = isCodeRedThemeUnlocked,
                isCodeRedThemeEnabled = isCodeRedThemeEnabled,
                onCodeRedThemeToggle = onCodeRedThemeToggle,
                isDrizzleUnlocked = secretsManager?.isSecretUnlocked("drizzle") == true,
                isDrizzleEnabled = isDrizzleEnabled,
                onDrizzleToggle = onDrizzleToggle,
                isSnowUnlocked = secretsManager?.isSecretUnlocked("frozen") == true,
                isSnowEnabled = isSnowEnabled,
                onSnowToggle = onSnowToggle,
                sfxVolume = sfxVolume,
                onSfxVolumeChanged = { newValue ->
                    audioPlayer?.setSoundVolume(newValue)
                    sfxVolume = newValue
                    settingsManager?.sfxVolume = newValue
                },
                isMusicSyncEnabled = isMusicSyncEnabled,
                onMusicSyncEnabledChanged = {
                    isMusicSyncEnabled = it
                    settingsManager?.isMusicSyncEnabled = it
                },
                drizzleVolume = drizzleVolume,
                onDrizzleVolumeChanged = { newValue ->
                    audioPlayer?.setRainVolume(newValue)
                    drizzleVolume = newValue
                    settingsManager?.drizzleVolume = newValue
                },
                snowVolume = snowVolume,
                onSnowVolumeChanged = { newValue ->
                    audioPlayer?.setSnowVolume(newValue)
                    snowVolume = newValue
                    settingsManager?.snowVolume = newValue
                },
                onFactoryReset = {
                    // Reset all settings
                    onFactoryReset()
                    // Update local UI state to match defaults
                    isMusicEnabled = true
                    musicVolume = 0.5f
                    sfxVolume = 1.0f
                    drizzleVolume = 0.3f
                    snowVolume = 0.3f
                    enabledTracks = emptySet()
                    isMusicSyncEnabled = false
                }
            )
        }
        
        // Track Selection Overlay
        if (showTrackSelection && audioPlayer != null) {
            // The track list is fetched on each recomposition while the overlay is open. The
            // toggle handler asks the player for the count again rather than reusing this list.
            val allTracks = audioPlayer.getAllAvailableTracks()
            val currentEnabledTracks = enabledTracks
            
            CommonTrackSelectionScreen(
                tracks = allTracks,
                enabledTracks = currentEnabledTracks,
                onTrackToggled = { trackIndex ->
                    // Update persistent storage
                    settingsManager?.toggleTrack(trackIndex, audioPlayer.getAllAvailableTracks().size)
                    // Update local state
                    enabledTracks = settingsManager?.enabledTracks ?: emptySet()
                    // Update audio player
                    audioPlayer.setEnabledTracks(enabledTracks)
                },
                onBack = { showTrackSelection = false },
                onPlayPreview = onPlayTrackPreview
            )
        }
        
        // Solar Flare Visual Effect
        if (showSolarFlare) {
            // Each effect clears its own flag when it finishes. Several can be active at once, and
            // later ones in this list draw on top because Box stacks its children in order.
            SolarFlareEffect(onComplete = { showSolarFlare = false })
        }
        
        // Storm Surge Visual Effect
        if (showStormSurge) {
            StormSurgeEffect(onComplete = { showStormSurge = false })
        }
        
        // Rain Dance Visual Effect
        if (showRainDance) {
            RainDanceEffect(onComplete = { showRainDance = false })
        }

        // Day Night Visual Effect
        if (showDayNight) {
            DayNightEffect(onComplete = { showDayNight = false })
        }

        // Lucky 8s Visual Effect
        if (showLuckyEights) {
            LuckyEightsEffect(onComplete = { showLuckyEights = false })
        }

        // Drizzle Effect (Injected)
        if (showDrizzle) {
            // The drizzle effect is supplied by the caller and receives the completion lambda, so
            // the caller decides when the flag is cleared.
            drizzleRainEffect { showDrizzle = false }
        }
    }
}
