/*
 * Builds the game's start screen in two forms, and both use the button and effect composables
 * further down. CommonStartScreen keeps its own UI state in remembered variables. It seeds the
 * audio values from SettingsManager, writes each change to AudioPlayer and SettingsManager, reads
 * mini-game unlocks from SecretsManager, and draws the options menu, the track picker and the
 * secret-unlock effects over the main column. StartScreenWithOptions takes every flag and value
 * from its caller and reports changes through callbacks. It also copies the music values into a
 * MusicManager, whose StateFlow decides which preview buttons appear. Each of the five effect
 * composables runs a short timed animation and then calls its onComplete, and callers use that
 * call to clear the flag that shows the effect.
 */
package com.zalmero.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.audio.AudioPlayer
import com.zalmero.data.SecretsManager
import com.zalmero.data.SettingsManager
import com.zalmero.model.GameMode
import com.zalmero.ui.components.AudioControlsSection
import com.zalmero.ui.components.CommonCombinationLock
import com.zalmero.ui.components.CommonTrackSelectionScreen
import com.zalmero.ui.components.ForecastBar
import com.zalmero.ui.components.OptionsMenu
import com.zalmero.ui.components.OptionsMenuButton
import com.zalmero.ui.components.OptionsToggleRow
import com.zalmero.ui.components.OptionsVolumeRow
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.WeatherGray
import com.zalmero.ui.theme.WeatherWhite
import kotlinx.coroutines.delay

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
    // Theme palette from the composition local. Most surfaces here take their colours from it;
    // only the fixed WeatherGray and WeatherWhite text colours and the effects' literal colours
    // come from elsewhere.
    val colors = LocalAppColors.current
    // Set by the Options button and cleared by the menu's onClose, or by opening the achievements,
    // which closes the menu first. While it is true, OptionsMenu is drawn over everything else in
    // the outer Box.
    var showOptionsMenu by remember { mutableStateOf(false) }
    // Set from the options menu's track action. The picker is drawn only when an AudioPlayer is
    // also present, so with no player this flag changes nothing on screen.
    var showTrackSelection by remember { mutableStateOf(false) }
    // The lock's unlock callback switches these six effect flags on, one per known secret id, and
    // each effect's own onComplete switches its flag off again. Setting a flag to true while its
    // effect is still running changes no state, so that unlock does not start a second run.
    var showSolarFlare by remember { mutableStateOf(false) }
    var showStormSurge by remember { mutableStateOf(false) }
    var showRainDance by remember { mutableStateOf(false) }
    var showDayNight by remember { mutableStateOf(false) }
    var showLuckyEights by remember { mutableStateOf(false) }
    var showDrizzle by remember { mutableStateOf(false) }
    // SecretsManager is not Compose state: counting unlocks here makes the mini-game checks recompose
    var unlockCount by remember { mutableIntStateOf(0) }
    // The audio values are copied from SettingsManager once, on first composition, and later
    // changes go the other way, from these variables into the manager. Without a manager, the
    // fallbacks are music on, music 0.5, sfx 1.0, rain 0.3, snow 0.3 and sync off. The
    // factory-reset handler writes these same numbers back, so the two lists must stay equal.
    var isMusicEnabled by remember { mutableStateOf(settingsManager?.isMusicEnabled ?: true) }
    var musicVolume by remember { mutableFloatStateOf(settingsManager?.musicVolume ?: 0.5f) }
    // An empty set means that no choice was made and every track is enabled. The options menu's
    // enabled count and the track picker both depend on this meaning.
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
                // Upper band of the sign: a padded box that centres the channel label above the
                // tappable title.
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
                            // The eighth tap on the title earns its achievement
                            modifier = Modifier.clickable {
                                // The count returned by incrementTapCount is compared with exactly
                                // 8, so the achievement is recorded on the eighth tap only, and
                                // later taps record nothing more. A null manager makes the left
                                // side null, which never equals 8. That comparison also lets
                                // Kotlin smart-cast secretsManager to non-null for the
                                // recordAchievement call.
                                if (secretsManager?.incrementTapCount("title") == 8) secretsManager.recordAchievement(SecretsManager.ACHIEVEMENT_TITLE_TAP_8)
                            },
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

                // Lower band of the sign, under the accent strip, holding the tagline in the
                // theme's highlight colour.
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
                // The lock handles code entry, and this screen only reacts to its results. A
                // recognised secret id starts its overlay effect, every unlock is passed to
                // onSecretUnlocked, and unlockCount is raised so the mini-game checks below run
                // again. An id with no branch in the when still reaches the caller and still
                // raises the count. The default sequence resets the themes instead, and it also
                // raises the count because a reset can change what is unlocked.
                CommonCombinationLock(
                    secretsManager = secretsManager,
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
                        unlockCount++
                    },
                    onDefaultSequence = { onResetThemes(); unlockCount++ },
                    audioPlayer = audioPlayer,
                    isPurpleTheme = isPurpleThemeEnabled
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
                // This spacer opens the weighted column. weight(1f) gives that column whatever
                // height the sign, the lock, the ticker and the ad leave free, and its vertical
                // scroll lets the mode list grow past that height.
                Spacer(modifier = Modifier.height(24.dp))
                
                // Continue Button (if saved game exists)
                if (hasSavedGame) {
                    // Composed only while hasSavedGame is true. The trailing spacer sits in the
                    // same column, so the gap disappears together with the button.
                    Column(
                        modifier = Modifier.padding(horizontal = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The same ContinueButton that StartScreenWithOptions uses. Here
                        // hasSavedGame decides whether it appears; there, a nullable callback
                        // decides.
                        ContinueButton(onClick = onContinueGame)
                        Spacer(modifier = Modifier.height(24.dp))
                    }
                }
                
                // Check which secret games are unlocked (read again after each unlock)
                unlockCount
                // Each check is a plain call, so it returns a fresh answer only when this block
                // recomposes. With no manager, each comparison is null == true, which is false, so
                // all six flags stay false and no mini-game is ever listed.
                val snakeUnlocked = secretsManager?.isSecretUnlocked("storm_chaser") == true
                val pongUnlocked = secretsManager?.isSecretUnlocked("tornado_alley") == true
                val breakoutUnlocked = secretsManager?.isSecretUnlocked("cloud_nine") == true
                val virusUnlocked = secretsManager?.isSecretUnlocked("dev_room") == true
                val memoryMatchUnlocked = secretsManager?.isSecretUnlocked("memory_lane") == true
                val upperAtmosphereUnlocked = secretsManager?.isSecretUnlocked("upper_atmosphere") == true
                // True when at least one mini-game is unlocked. It decides whether the two-column
                // layout is used and whether the stacked layout adds its mini-game block.
                val hasSecretGames = snakeUnlocked || pongUnlocked || breakoutUnlocked || virusUnlocked || memoryMatchUnlocked || upperAtmosphereUnlocked
                
                // Use adaptive layout for mini-games on larger screens
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // A width of 600 dp is the split point. For example, 411 dp gives the stacked
                    // layout and 800 dp the side-by-side one, but only when hasSecretGames is also
                    // true. A wide screen with nothing unlocked still uses the stacked layout.
                    val isTablet = maxWidth >= 600.dp
                    
                    // In the wide layout, the two columns split the row evenly with weight(1f)
                    // each and 16 dp between them, and their tops are aligned.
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
                                    // One button per GameMode entry, in declaration order. Each
                                    // click passes its own mode to onStartGame, and the score
                                    // comes from getHighScore, which returns 0 when the caller
                                    // gives none.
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
                                
                                // The six mini-game blocks here match the stacked layout's list
                                // one for one: the same titles, subtitles, score keys and
                                // callbacks. A change to one list has to be made in the other as
                                // well.
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // Each game is gated by a secret id and scored under a
                                    // separate SecretsManager key. For example, the snake entry is
                                    // gated by storm_chaser but its score is read with GAME_SNAKE.
                                    if (snakeUnlocked) {
                                        MiniGameButton(
                                            title = "SNAKE",
                                            subtitle = "Classic snake game",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_SNAKE),
                                            onClick = onPlaySnake
                                        )
                                    }
                                    if (pongUnlocked) {
                                        MiniGameButton(
                                            title = "PONG",
                                            subtitle = "Retro paddle game",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_PONG),
                                            onClick = onPlayPong
                                        )
                                    }
                                    if (breakoutUnlocked) {
                                        MiniGameButton(
                                            title = "BREAKOUT",
                                            subtitle = "Break the blocks",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_BREAKOUT),
                                            onClick = onPlayBreakout
                                        )
                                    }
                                    if (virusUnlocked) {
                                        MiniGameButton(
                                            title = "VIRUS",
                                            subtitle = "Cure the outbreak",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_VIRUS),
                                            onClick = onPlayVirus
                                        )
                                    }
                                    if (memoryMatchUnlocked) {
                                        MiniGameButton(
                                            title = "MEMORY",
                                            subtitle = "Match the pairs",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_MEMORY_MATCH),
                                            onClick = onPlayMemoryMatch
                                        )
                                    }
                                    if (upperAtmosphereUnlocked) {
                                        MiniGameButton(
                                            title = "ATMOSPHERE",
                                            subtitle = "Dodge meteors",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_UPPER_ATMOSPHERE),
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
                                // Same mode list as the wide layout, with 32 dp side padding and
                                // 12 dp spacing instead of 10 dp.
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
                                // Stacked layout only: the mini-game header here is smaller and
                                // grey, while the wide layout uses a white titleMedium header.
                                Spacer(modifier = Modifier.height(16.dp))
                                
                                Text(
                                    text = "MINI-GAMES",
                                    style = MaterialTheme.typography.titleSmall,
                                    color = WeatherGray,
                                    letterSpacing = 2.sp
                                )
                                
                                Spacer(modifier = Modifier.height(8.dp))
                                
                                // Spacing is 6 dp here, against 10 dp in the wide layout's
                                // mini-game column, so the unlocked games sit closer together
                                // under the mode list.
                                Column(
                                    modifier = Modifier.padding(horizontal = 32.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    if (snakeUnlocked) {
                                        MiniGameButton(
                                            title = "SNAKE",
                                            subtitle = "Classic snake game",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_SNAKE),
                                            onClick = onPlaySnake
                                        )
                                    }
                                    
                                    if (pongUnlocked) {
                                        MiniGameButton(
                                            title = "PONG",
                                            subtitle = "Retro paddle game",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_PONG),
                                            onClick = onPlayPong
                                        )
                                    }
                                    
                                    if (breakoutUnlocked) {
                                        MiniGameButton(
                                            title = "BREAKOUT",
                                            subtitle = "Break the blocks",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_BREAKOUT),
                                            onClick = onPlayBreakout
                                        )
                                    }
                                    
                                    if (virusUnlocked) {
                                        MiniGameButton(
                                            title = "VIRUS",
                                            subtitle = "Cure the outbreak",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_VIRUS),
                                            onClick = onPlayVirus
                                        )
                                    }
                                    
                                    if (memoryMatchUnlocked) {
                                        MiniGameButton(
                                            title = "MEMORY",
                                            subtitle = "Match the pairs",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_MEMORY_MATCH),
                                            onClick = onPlayMemoryMatch
                                        )
                                    }
                                    
                                    if (upperAtmosphereUnlocked) {
                                        MiniGameButton(
                                            title = "ATMOSPHERE",
                                            subtitle = "Dodge meteors",
                                            highScore = secretsManager?.getSecretGameHighScore(SecretsManager.GAME_UPPER_ATMOSPHERE),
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
            
            // Ticker along the bottom. ForecastBar gets the whole fixed message list in one call.
            ForecastBar(messages = credits)

            // Ad content
            adContent()
        }

        // Layer 2: Global Overlays
        // Options Menu Overlay
        if (showOptionsMenu) {
            // Fetched each time the menu recomposes. With no AudioPlayer the list is empty, so the
            // menu reports a total of 0 tracks.
            val availableTracks = audioPlayer?.getAllAvailableTracks() ?: emptyList()
            // Because an empty set means every track, the enabled count falls back to the full
            // list. With 12 tracks available and no choice made, the menu shows 12 of 12; a chosen
            // set {0, 3} shows 2 of 12.
            val enabledCount = if (enabledTracks.isEmpty()) availableTracks.size else enabledTracks.size
            
            // Most handlers apply the new value to AudioPlayer, copy it into the local state the
            // menu reads, and then save it in SettingsManager; a missing player or manager skips
            // its step. The music switch ignores the value the menu passes and flips the current
            // state instead, then reads the player's answer back, or keeps the flipped value when
            // there is no player. Drizzle and snow are unlocked by the secrets drizzle and frozen,
            // apart from the enabled flags passed in. The reset handler also restores the local
            // copies, which would otherwise keep showing the old values.
            OptionsMenu(
                onClose = { showOptionsMenu = false },
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                onMusicEnabledChanged = {
                    audioPlayer?.setMusicEnabled(!isMusicEnabled)
                    isMusicEnabled = audioPlayer?.isMusicEnabled() ?: !isMusicEnabled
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
            // audioPlayer is smart-cast to non-null by the if check above, so the lambdas below
            // can call it directly. The list is read again on each recomposition of this overlay.
            val allTracks = audioPlayer.getAllAvailableTracks()
            // The previewing track, so that a second tap on it stops the preview
            var previewingTrack by remember { mutableStateOf<Int?>(null) }
            
            // A track toggle goes through SettingsManager with the current track total. The saved
            // set is then read back as the single source and handed to the player; with no
            // SettingsManager it reads back empty, which means all tracks. In the preview handler,
            // tapping track 3 sets previewingTrack to 3 and plays it, tapping track 5 next
            // switches to 5, and tapping 5 again clears it to null. previewingTrack is remembered
            // inside this if block, so closing the picker discards it.
            CommonTrackSelectionScreen(
                tracks = allTracks,
                enabledTracks = enabledTracks,
                onToggleTrack = { trackIndex ->
                    // Update persistent storage
                    settingsManager?.toggleTrack(trackIndex, audioPlayer.getAllAvailableTracks().size)
                    // Update local state
                    enabledTracks = settingsManager?.enabledTracks ?: emptySet()
                    // Update audio player
                    audioPlayer.setEnabledTracks(enabledTracks)
                },
                onClose = { showTrackSelection = false },
                onPlayPreview = { trackIndex ->
                    previewingTrack = if (previewingTrack == trackIndex) null else trackIndex
                    // A second tap on the playing track stops the preview and returns to the playlist (silence while the music is off)
                    if (previewingTrack == null) audioPlayer.setMusicEnabled(audioPlayer.isMusicEnabled()) else onPlayTrackPreview(trackIndex)
                }
            )
        }
        
        // Solar Flare Visual Effect
        if (showSolarFlare) {
            // These effects are drawn after the main column in the outer Box, so they cover the
            // whole screen. When several run at once, the ones later in this list draw over the
            // earlier ones.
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
            // The caller supplies the drizzle effect. It gets a completion lambda that clears
            // showDrizzle, the same contract as the onComplete of the built-in effects.
            drizzleRainEffect { showDrizzle = false }
        }
    }
}

// Selectable card for one game mode: title, description and, when present,
// the best score for that mode.
@Composable
private fun GameModeButton(
    mode: GameMode,
    highScore: Int?,
    onClick: () -> Unit
) {
    val colors = LocalAppColors.current
    // The spoken text is rebuilt only when mode or highScore changes. For example, displayName
    // "A", description "B" and score 42 give "A, B. Best: 42"; a null score leaves out the Best
    // part.
    val description = remember(mode, highScore) {
        buildString {
            append(mode.displayName)
            append(", ")
            append(mode.description)
            if (highScore != null) append(". Best: $highScore")
        }
    }

    // Background and border come before clickable and padding, so the whole bordered card, padding
    // included, is the tap target. The semantics block at the end attaches the text built above as
    // the card's content description.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.gridCell)
            .border(2.dp, colors.accent)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp)
            .semantics { contentDescription = description }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column whatever room the score column leaves, so long
            // descriptions wrap instead of pushing the score off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = mode.displayName,
                    color = colors.highlight,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = mode.description,
                    color = WeatherGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The callers in this file pass getHighScore's Int result, which can't be null, so the
            // BEST column appears for every mode, a score of 0 included.
            if (highScore != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = "BEST",
                        color = WeatherGray,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The visible score carries a degree sign, so 42 shows as 42°. The spoken
                    // description above uses the bare number.
                    Text(
                        text = "$highScore°",
                        color = colors.accent,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }
    }
}

/**
 * Tappable card showing a mini-game's title, description, optional best score
 * and a play arrow.
 */
@Composable
private fun MiniGameButton(
    title: String,
    subtitle: String,
    highScore: Int? = null,
    onClick: () -> Unit
) {
    val colors = LocalAppColors.current
    // Spoken label for the card, e.g. title "Rain", subtitle "Guess tomorrow", highScore 12
    // gives "Rain, Guess tomorrow. Best: 12"; with null the Best part is dropped.
    val contentDesc = buildString {
        append(title)
        append(", ")
        append(subtitle)
        if (highScore != null) {
            append(". Best: ")
            append(highScore)
        }
    }
    // Built like GameModeButton but flatter: a 1 dp border, the dataBar background and smaller
    // padding. Its description is rebuilt on every composition instead of being remembered.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.dataBar)
            .border(1.dp, colors.gridBorder)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .semantics { contentDescription = contentDesc },
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = colors.highlight,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = subtitle,
                    color = WeatherGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Unlike the mode cards, this score has no degree sign; it is the plain number from
            // toString.
            if (highScore != null) {
                Column(
                    modifier = Modifier.padding(end = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    Text(
                        text = "BEST",
                        color = WeatherGray,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        text = highScore.toString(),
                        color = colors.accent,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
            }
            // The play arrow comes after the score column, so it stays at the right edge whether
            // or not a score is shown.
            Text(
                text = "▶",
                color = colors.accent,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * Rounded, full-width Options button. The padding comes before fillMaxWidth, so the button is
 * inset 32 dp on both sides, and the clip before background and clickable keeps the fill and the
 * ripple inside the rounded corners.
 */
@Composable
private fun OptionsButton(onClick: () -> Unit) {
    val colors = LocalAppColors.current
    Box(
        modifier = Modifier
            .padding(horizontal = 32.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.dataBar)
            .border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "OPTIONS",
            color = WeatherGray,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Medium,
            letterSpacing = 2.sp
        )
    }
}

// White full-screen flash: phase 0 fades in quickly, phase 1 fades out, then onComplete fires.
@Composable
private fun SolarFlareEffect(onComplete: () -> Unit) {
    // Only phase 0 and phase 1 are used. The listener and the coroutine below both set phase 1,
    // and setting it twice does no harm.
    var phase by remember { mutableStateOf(0) }

    // The animated value starts at its first target, 1f, so the layer is fully white from the
    // first frame and no phase-0 animation runs. The listener fires when the later fade ends;
    // phase is 1 by then, so it calls onComplete.
    val alpha by animateFloatAsState(
        targetValue = if (phase == 0) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (phase == 0) 100 else 500
        ),
        finishedListener = {
            if (phase == 0) {
                phase = 1
            } else {
                onComplete()
            }
        },
        label = "solarFlareAlpha"
    )

    // This coroutine moves the effect out of phase 0. After 100 ms it sets phase 1, which
    // retargets alpha to 0 with a 500 ms tween, so the flash lasts about 600 ms in all.
    LaunchedEffect(Unit) {
        delay(100)
        phase = 1
    }

    // Full-size white layer whose alpha follows the animation. It covers everything drawn before
    // it in its parent Box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White.copy(alpha = alpha))
    )
}

// Storm surge and rain dance background effects: each animates a gradient
// and then reports completion.
@Composable
private fun StormSurgeEffect(onComplete: () -> Unit) {
    // A plain float state rather than an animation. The coroutine sets it straight to 1 or 0,
    // which gives hard flashes with no fade.
    val alpha = remember { mutableFloatStateOf(0f) }

    LaunchedEffect(Unit) {
        // Three flashes of 80 ms on and 120 ms off, so onComplete runs about 600 ms after the
        // effect first composes.
        repeat(3) {
            alpha.floatValue = 1f
            delay(80)
            alpha.floatValue = 0f
            delay(120)
        }
        onComplete()
    }

    // While on, the gradient's middle stop is opaque white and both outer stops are the fixed tint
    // at 0.6 alpha. While off, all three stops are transparent.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF4B0082).copy(alpha = alpha.floatValue * 0.6f),
                        Color.White.copy(alpha = alpha.floatValue),
                        Color(0xFF4B0082).copy(alpha = alpha.floatValue * 0.6f)
                    )
                )
            )
    )
}

/**
 * Same phase pattern as SolarFlareEffect. Alpha is 0.7 from the first frame, the coroutine moves
 * to phase 1 after 300 ms, a 600 ms fade to 0 follows, and when it ends the listener sees phase 1
 * and calls onComplete.
 */
@Composable
private fun RainDanceEffect(onComplete: () -> Unit) {
    var phase by remember { mutableStateOf(0) }

    val alpha by animateFloatAsState(
        targetValue = when (phase) {
            0 -> 0.7f
            else -> 0f
        },
        animationSpec = tween(
            durationMillis = when (phase) {
                0 -> 300
                else -> 600
            }
        ),
        label = "rainAlpha",
        finishedListener = {
            if (phase == 0) phase = 1
            else onComplete()
        }
    )

    // The 300 ms wait holds the tint at its peak before the fade begins.
    LaunchedEffect(Unit) {
        delay(300)
        phase = 1
    }

    // The three gradient stops scale the shared alpha by 0.3, 0.5 and 0.4, so at the 0.7 peak they
    // reach 0.21, 0.35 and 0.28.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF1E90FF).copy(alpha = alpha * 0.3f),
                        Color(0xFF4169E1).copy(alpha = alpha * 0.5f),
                        Color(0xFF0000CD).copy(alpha = alpha * 0.4f)
                    )
                )
            )
    )
}

// Day/night effect of the start screen: a colour that steps through three phases,
// then reports completion.
@Composable
private fun DayNightEffect(onComplete: () -> Unit) {
    // Phases 0 to 2 alternate between two fixed colours, and phase 3 targets transparent. Any
    // higher phase also maps to transparent.
    var phase by remember { mutableStateOf(0) }
    val targetColor = when (phase) {
        0 -> Color(0xFFFFD700)
        1 -> Color(0xFF191970)
        2 -> Color(0xFFFFD700)
        else -> Color.Transparent
    }

    // The colour starts at phase 0's target, so no animation runs at first. Both the coroutine
    // below and this listener move phase forward: a 200 ms transition that ends while phase is
    // below 3 raises it by one, and one that ends while phase is 3 calls onComplete.
    val animatedColor by animateColorAsState(
        targetValue = targetColor,
        animationSpec = tween(durationMillis = 200),
        label = "dayNightColor",
        finishedListener = {
            if (phase < 3) phase++ else onComplete()
        }
    )

    // Raises the phase every 200 ms up to 3. The transparent target is therefore set about 600 ms
    // in, even if no transition has ended by then.
    LaunchedEffect(Unit) {
        delay(200)
        phase = 1
        delay(200)
        phase = 2
        delay(200)
        phase = 3
    }

    // The layer is at 0.6 alpha while phase is below 3 and fully clear from phase 3 on. It
    // disappears at once rather than fading out with the colour.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(animatedColor.copy(alpha = if (phase < 3) 0.6f else 0f))
    )
}

// The lucky-eights flash effect: a gold "8" scaled and faded by a phase value that
// advances after a short delay; once the fade-out finishes the completion callback runs.
@Composable
private fun LuckyEightsEffect(onComplete: () -> Unit) {
    var phase by remember { mutableStateOf(0) }

    // Scale starts at 2, so the digit first shows at 160 sp. Once phase is 1, it shrinks to 0 over
    // 500 ms. Only this animation's listener calls onComplete; phase is already 1 when the shrink
    // ends, so the phase-0 branch is not what ends the effect.
    val scale by animateFloatAsState(
        targetValue = if (phase == 0) 2f else 0f,
        animationSpec = tween(if (phase == 0) 300 else 500),
        label = "luckyScale",
        finishedListener = {
            if (phase == 0) phase = 1 else onComplete()
        },
    )

    // Alpha fades over the same 500 ms as the scale, so the digit and its backdrop vanish
    // together. This animation has no listener.
    val alpha by animateFloatAsState(
        targetValue = if (phase == 0) 1f else 0f,
        animationSpec = tween(500),
        label = "luckyAlpha",
    )

    // Keeps the full-size eight on screen for 500 ms before phase 1 starts the shrink and the
    // fade.
    LaunchedEffect(Unit) {
        delay(500)
        phase = 1
    }

    // Backdrop in the same colour at 0.3 times the digit's alpha, so it peaks at 0.3 and clears
    // with the digit.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFD700).copy(alpha = alpha * 0.3f)),
        contentAlignment = Alignment.Center,
    ) {
        // Font size follows the scale: 2 gives 160 sp, 1 gives 80 sp and 0.5 gives 40 sp.
        Text(
            text = "8",
            color = Color(0xFFFFD700).copy(alpha = alpha),
            fontSize = (80 * scale).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// MARK: - Start Screen with Options
@Composable
fun StartScreenWithOptions(
    // Options
    showOptionsMenu: Boolean,
    onToggleOptions: (Boolean) -> Unit,
    // Track & Alert Selection
    showTrackSelection: Boolean,
    onToggleTrackSelection: (Boolean) -> Unit,
    showSolarFlare: Boolean,
    onToggleSolarFlare: (Boolean) -> Unit,
    showStormSurge: Boolean,
    onToggleStormSurge: (Boolean) -> Unit,
    showRainDance: Boolean,
    onToggleRainDance: (Boolean) -> Unit,
    showDayNight: Boolean,
    onToggleDayNight: (Boolean) -> Unit,
    showLuckyEights: Boolean,
    onToggleLuckyEights: (Boolean) -> Unit,
    showDrizzle: Boolean,
    onToggleDrizzle: (Boolean) -> Unit,
    // Music Settings
    isMusicEnabled: Boolean,
    onMusicEnabledChange: (Boolean) -> Unit,
    musicVolume: Float,
    onMusicVolumeChange: (Float) -> Unit,
    enabledTracks: Set<Int>,
    onEnabledTracksChange: (Set<Int>) -> Unit,
    sfxVolume: Float,
    onSfxVolumeChange: (Float) -> Unit,
    drizzleVolume: Float,
    onDrizzleVolumeChange: (Float) -> Unit,
    snowVolume: Float,
    onSnowVolumeChange: (Float) -> Unit,
    isMusicSyncEnabled: Boolean,
    onMusicSyncChange: (Boolean) -> Unit,
    // Actions
    onHome: () -> Unit,
    onTest: () -> Unit,
    modifier: Modifier = Modifier,
    onContinue: (() -> Unit)? = null,  // Optional continue action for resuming saved games
    musicManager: MusicManager = remember { MusicManager() }  // Shared instance for preview sync
) {
    val colors = LocalAppColors.current
    // musicManager.state is collected as Compose state. Any updateState call, from here or from
    // the preview buttons, recomposes this screen and re-evaluates the button order below.
    val musicState by musicManager.state.collectAsState()

    // Initialize music manager on first compose and update state
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters the composition. initialize comes first, and then
        // the caller's current values are pushed so the manager starts in step with them.
        musicManager.initialize()
        // Update state from settings
        musicManager.updateState {
            it.copy(
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                sfxVolume = sfxVolume,
                isSyncEnabled = isMusicSyncEnabled
            )
        }
    }

    // Sync changes to music manager
    LaunchedEffect(isMusicEnabled, musicVolume, sfxVolume, isMusicSyncEnabled) {
        // Keyed on the four values, so it also runs on first composition next to the one-time
        // block above, and again whenever the caller changes any of them. drizzleVolume and
        // snowVolume are not keys and never reach the manager.
        musicManager.updateState {
            it.copy(
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                sfxVolume = sfxVolume,
                isSyncEnabled = isMusicSyncEnabled
            )
        }
    }

    // Notify callback when music sync changes
    LaunchedEffect(musicState.isSyncEnabled) {
        // Reports the manager's sync flag to the caller whenever it changes, including its first
        // value after composition. The caller's isMusicSyncEnabled and the manager's flag feed
        // each other through this effect and the one above.
        onMusicSyncChange(musicState.isSyncEnabled)
    }

    // systemBarsPadding keeps the content out of the system bar areas, and 20 dp more padding
    // follows. Content is centred vertically, so a short page sits mid-screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundDark)
            .systemBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // App Title
        Text(
            text = "WEATHER MATCH",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Black,
            color = colors.accent,
            letterSpacing = 2.sp
        )
        Text(
            text = "UNIVERSE 2",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = colors.highlight
        )

        Spacer(modifier = Modifier.height(30.dp))

        // Action Buttons
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Continue button (only shown if there's a saved game/progress)
            if (onContinue != null) {
                // onContinue serves as the flag too: a non-null callback both shows the button and
                // handles its tap.
                ContinueButton(onClick = onContinue)
                Spacer(modifier = Modifier.height(16.dp))
            }
            // Show "Show My Tracks & Alerts Preview" button if not already showing
            if (!showTrackSelection) {
                // This button is shown only when track selection is hidden. The block below
                // covers the opposite case, so exactly one of the two toggles is on screen at any
                // time.
                SpinningCircleButton(
                    onClick = { onToggleTrackSelection(true) },
                    modifier = Modifier.fillMaxWidth()
                )
                // Caption under the spinning button. Both sit in the same if, so they appear and
                // vanish together.
                Text(
                    text = "See your chosen weather tracks and alerts!",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.highlight,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // Show "Change My Tracks & Alerts" button if showing
            if (showTrackSelection) {
                // A tap only reports false to the caller. The screen switches back only after the
                // caller passes showTrackSelection = false.
                ActionButton(
                    text = "Change My Tracks & Alerts",
                    onClick = { onToggleTrackSelection(false) },
                    modifier = Modifier.fillMaxWidth(0.85f),
                    backgroundColor = Color.Transparent,
                    textColor = colors.accent,
                    borderColor = colors.accent
                )
            }

            // Options Button - button order varies based on whether music preview is shown
            if (musicState.showPreviewButton) {
                // When expanded: Options first, then Music Beats Preview, then Home
                ActionButton(
                    text = "Options",
                    onClick = { onToggleOptions(true) },
                    modifier = Modifier.fillMaxWidth(0.85f),
                    backgroundColor = Color.Transparent,
                    textColor = colors.highlight,
                    borderColor = colors.highlight
                )
            } else {
                // When collapsed: Music Beats Preview first, then Options, then Home
                MusicBeatsPreviewButton(
                    musicManager = musicManager,
                    modifier = Modifier.fillMaxWidth(0.85f)
                )
                // When showPreviewButton is false, the preview button comes before Options and
                // opens the section by setting that flag. When it is true, only Options is drawn
                // at this spot, and the section appears further down, below Home.
                ActionButton(
                    text = "Options",
                    onClick = { onToggleOptions(true) },
                    modifier = Modifier.fillMaxWidth(0.85f),
                    backgroundColor = Color.Transparent,
                    textColor = colors.highlight,
                    borderColor = colors.highlight
                )
            }

            // Home Button
            ActionButton(
                text = "Home",
                onClick = onHome,
                modifier = Modifier.fillMaxWidth(0.85f),
                backgroundColor = Color.Transparent,
                textColor = colors.textSecondary,
                borderColor = colors.textSecondary
            )

            // Music Beats Preview (expandable section) - only when options are closed
            if (musicState.showPreviewButton && !musicState.isPreviewExpanded && !showOptionsMenu) {
                // Shown only while the preview flag is set, the manager does not report the
                // preview as expanded, and the options menu is closed. Opening Options hides this
                // section without clearing the flag, so it comes back when Options closes.
                MusicBeatsPreviewSection(
                    musicManager = musicManager,
                    enabledTracks = enabledTracks,
                    modifier = Modifier.fillMaxWidth(0.85f)
                )
            }

            // Options Menu (inline when expanded) - hide preview when music box is expanded
            if (showOptionsMenu) {
                // The options open in the same column below the buttons, so the page grows instead
                // of showing a dialog.
                Spacer(modifier = Modifier.height(16.dp))
                // Music on/off, music volume and sfx volume go to both the caller and the manager,
                // which keeps the preview text current. Drizzle, snow, track choice and sync go to
                // the caller only.
                OptionsMenuInline(
                    isMusicEnabled = isMusicEnabled,
                    onMusicEnabledChange = {
                        onMusicEnabledChange(it)
                        musicManager.setMusicEnabled(it)
                    },
                    musicVolume = musicVolume,
                    onMusicVolumeChange = {
                        onMusicVolumeChange(it)
                        musicManager.setMusicVolume(it)
                    },
                    enabledTracks = enabledTracks,
                    onEnabledTracksChange = onEnabledTracksChange,
                    sfxVolume = sfxVolume,
                    onSfxVolumeChange = {
                        onSfxVolumeChange(it)
                        musicManager.setSfxVolume(it)
                    },
                    drizzleVolume = drizzleVolume,
                    onDrizzleVolumeChange = onDrizzleVolumeChange,
                    snowVolume = snowVolume,
                    onSnowVolumeChange = onSnowVolumeChange,
                    isMusicSyncEnabled = isMusicSyncEnabled,
                    onMusicSyncChange = onMusicSyncChange,
                    musicManager = musicManager,  // For preview sync
                    onClose = { onToggleOptions(false) }
                )
            }

            // Track Selection Preview (below options if open)
            if (showTrackSelection) {
                Spacer(modifier = Modifier.height(16.dp))
                // Shows the six effect toggles. The flags and their setters pass through
                // unchanged, so the caller owns all of this state.
                TrackSelectionPreview(
                    showSolarFlare = showSolarFlare,
                    onToggleSolarFlare = onToggleSolarFlare,
                    showStormSurge = showStormSurge,
                    onToggleStormSurge = onToggleStormSurge,
                    showRainDance = showRainDance,
                    onToggleRainDance = onToggleRainDance,
                    showDayNight = showDayNight,
                    onToggleDayNight = onToggleDayNight,
                    showLuckyEights = showLuckyEights,
                    onToggleLuckyEights = onToggleLuckyEights,
                    showDrizzle = showDrizzle,
                    onToggleDrizzle = onToggleDrizzle
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Test Button
            ActionButton(
                text = "Test",
                onClick = onTest,
                modifier = Modifier.fillMaxWidth(0.85f),
                backgroundColor = colors.backgroundMedium,
                textColor = colors.accent,
                borderColor = colors.accent
            )
        }

        Spacer(modifier = Modifier.height(20.dp))
    }
}

// MARK: - Continue Button (for resuming saved games)

/**
 * Continue button with high contrast against the dark background.
 * Shown only when there's a saved game/progress to resume.
 */
@Composable
private fun ContinueButton(
    onClick: () -> Unit
) {
    val colors = LocalAppColors.current

    // High-contrast styling: accent background with dark text
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.accent)
            .border(3.dp, colors.highlight)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .semantics(mergeDescendants = false) {
                // heading() marks the button as a heading for screen readers, and stateDescription
                // adds the resume wording to the two visible texts.
                heading()
                stateDescription = "Resume your saved game"
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Dark background colour on the accent fill reverses the usual scheme for contrast.
            // The second line uses the same colour at 0.7 alpha.
            Text(
                text = "CONTINUE",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
                color = colors.backgroundDark
            )
            Text(
                text = "Resume saved game",
                style = MaterialTheme.typography.bodySmall,
                color = colors.backgroundDark.copy(alpha = 0.7f)
            )
        }
    }
}

// MARK: - Parts of StartScreenWithOptions

/**
 * Full-width button of StartScreenWithOptions in the given colours.
 */
@Composable
private fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color,
    textColor: Color,
    borderColor: Color
) {
    // The caller's modifier is applied first, so its width covers the whole button. The 6 dp
    // vertical padding before the clip is a gap outside the drawn shape, while the 12 dp after
    // clickable lies inside the tap area.
    Box(
        modifier = modifier
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundColor)
            .border(2.dp, borderColor, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.titleSmall,
            color = textColor,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The button that opens the tracks and alerts preview, with a circle turning beside its label.
 */
@Composable
private fun SpinningCircleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalAppColors.current
    // An infinite transition that turns from 0 to 360 degrees every 2000 ms at constant speed. At
    // the end of each turn it restarts from 0, which matches 360 on screen.
    val rotation by rememberInfiniteTransition(label = "spin").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 2000, easing = LinearEasing)),
        label = "spinRotation"
    )
    // The spinner and the label form one tap target in the accent colour, and the caller's
    // modifier sets its width.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colors.accent)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp, horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 20 dp ring whose border fades from the dark colour to transparent around the circle.
        // Rotating it makes the visible arc seem to chase itself.
        Box(
            modifier = Modifier
                .size(20.dp)
                .rotate(rotation)
                .border(3.dp, Brush.sweepGradient(listOf(colors.backgroundDark, Color.Transparent)), CircleShape)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = "Show My Tracks & Alerts Preview",
            style = MaterialTheme.typography.titleSmall,
            color = colors.backgroundDark,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Opens the music beats preview section.
 */
@Composable
private fun MusicBeatsPreviewButton(
    musicManager: MusicManager,
    modifier: Modifier = Modifier
) {
    val colors = LocalAppColors.current
    // Only sets showPreviewButton to true in the manager. The StateFlow collected by
    // StartScreenWithOptions then reorders the buttons and can show the preview section.
    ActionButton(
        text = "Music Beats Preview",
        onClick = { musicManager.updateState { it.copy(showPreviewButton = true) } },
        modifier = modifier,
        backgroundColor = Color.Transparent,
        textColor = colors.accent,
        borderColor = colors.accent
    )
}

/**
 * The music beats preview: the music settings and the chosen tracks, closed by its button.
 */
@Composable
private fun MusicBeatsPreviewSection(
    musicManager: MusicManager,
    enabledTracks: Set<Int>,
    modifier: Modifier = Modifier
) {
    val colors = LocalAppColors.current
    // Collects the same StateFlow on its own, so the music text here follows the manager without
    // the parent passing values down.
    val musicState by musicManager.state.collectAsState()
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colors.dataBar)
            .border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Volume shown as a whole percent, truncated by toInt: 0.5 gives 50% and 0.337 gives 33%.
        Text(
            text = if (musicState.isMusicEnabled) "MUSIC ${(musicState.musicVolume * 100).toInt()}%" else "MUSIC OFF",
            style = MaterialTheme.typography.titleSmall,
            color = colors.highlight,
            fontWeight = FontWeight.Bold
        )
        // An empty set means no explicit choice, so every track plays
        Text(
            text = if (enabledTracks.isEmpty()) "All tracks" else "${enabledTracks.size} tracks chosen",
            style = MaterialTheme.typography.bodySmall,
            color = WeatherGray
        )
        // Clearing showPreviewButton removes this section and brings the preview button back in
        // StartScreenWithOptions.
        ActionButton(
            text = "Hide Preview",
            onClick = { musicManager.updateState { it.copy(showPreviewButton = false) } },
            modifier = Modifier.fillMaxWidth(),
            backgroundColor = Color.Transparent,
            textColor = colors.textSecondary,
            borderColor = colors.textSecondary
        )
    }
}

/**
 * Inline options of StartScreenWithOptions, built from the options menu's parts.
 */
@Composable
private fun OptionsMenuInline(
    isMusicEnabled: Boolean,
    onMusicEnabledChange: (Boolean) -> Unit,
    musicVolume: Float,
    onMusicVolumeChange: (Float) -> Unit,
    enabledTracks: Set<Int>,
    onEnabledTracksChange: (Set<Int>) -> Unit,
    sfxVolume: Float,
    onSfxVolumeChange: (Float) -> Unit,
    drizzleVolume: Float,
    onDrizzleVolumeChange: (Float) -> Unit,
    snowVolume: Float,
    onSnowVolumeChange: (Float) -> Unit,
    isMusicSyncEnabled: Boolean,
    onMusicSyncChange: (Boolean) -> Unit,
    @Suppress("UNUSED_PARAMETER") musicManager: MusicManager,
    onClose: () -> Unit
) {
    val colors = LocalAppColors.current
    // 0.85 of the parent width, the same as the action buttons above, so the options line up with
    // them.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.85f)
            .clip(RoundedCornerShape(8.dp))
            .background(colors.dataBar)
            .border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The mute toggle passes the inverse of the current value up. The switch flips only after
        // the caller sends the new isMusicEnabled back in.
        AudioControlsSection(
            isMusicEnabled = isMusicEnabled,
            musicVolume = musicVolume,
            onToggleMute = { onMusicEnabledChange(!isMusicEnabled) },
            onVolumeChange = onMusicVolumeChange
        )
        // Each volume row passes its value straight to the matching callback, and the caller's
        // returned value moves the slider.
        OptionsVolumeRow(label = "SFX", volume = sfxVolume, onVolumeChange = onSfxVolumeChange)
        OptionsVolumeRow(label = "RAIN", volume = drizzleVolume, onVolumeChange = onDrizzleVolumeChange)
        OptionsVolumeRow(label = "SNOW", volume = snowVolume, onVolumeChange = onSnowVolumeChange)
        // Same inverse pattern as the mute toggle: the row asks for the opposite of the current
        // sync value.
        OptionsToggleRow(label = "MUSIC SYNC", isOn = isMusicSyncEnabled) { onMusicSyncChange(!isMusicSyncEnabled) }
        // A chosen subset can be cleared back to every track
        if (enabledTracks.isNotEmpty()) {
            // An empty set is how all tracks are chosen, so this button is hidden when the set is
            // already empty.
            OptionsMenuButton(text = "ALL TRACKS", onClick = { onEnabledTracksChange(emptySet()) })
        }
        OptionsMenuButton(text = "CLOSE", onClick = onClose)
    }
}

/**
 * The six secret effects: each toggle shows its effect over this panel, and the effect switches
 * its toggle off when it finishes.
 */
@Composable
private fun TrackSelectionPreview(
    showSolarFlare: Boolean,
    onToggleSolarFlare: (Boolean) -> Unit,
    showStormSurge: Boolean,
    onToggleStormSurge: (Boolean) -> Unit,
    showRainDance: Boolean,
    onToggleRainDance: (Boolean) -> Unit,
    showDayNight: Boolean,
    onToggleDayNight: (Boolean) -> Unit,
    showLuckyEights: Boolean,
    onToggleLuckyEights: (Boolean) -> Unit,
    showDrizzle: Boolean,
    onToggleDrizzle: (Boolean) -> Unit
) {
    val colors = LocalAppColors.current
    // The outer Box takes the toggle column's size, and the overlay box below matches that size
    // through matchParentSize, so an effect can't grow the panel.
    Box(modifier = Modifier.fillMaxWidth(0.85f)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(colors.dataBar)
                .border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each row flips its flag through the caller. The flag turns on the matching effect
            // below, and that effect's onComplete turns it off again, so a toggle reads on only
            // while its effect runs.
            OptionsToggleRow(label = "SOLAR FLARE", isOn = showSolarFlare) { onToggleSolarFlare(!showSolarFlare) }
            OptionsToggleRow(label = "STORM SURGE", isOn = showStormSurge) { onToggleStormSurge(!showStormSurge) }
            OptionsToggleRow(label = "RAIN DANCE", isOn = showRainDance) { onToggleRainDance(!showRainDance) }
            OptionsToggleRow(label = "DAY & NIGHT", isOn = showDayNight) { onToggleDayNight(!showDayNight) }
            OptionsToggleRow(label = "LUCKY 8s", isOn = showLuckyEights) { onToggleLuckyEights(!showLuckyEights) }
            OptionsToggleRow(label = "DRIZZLE", isOn = showDrizzle) { onToggleDrizzle(!showDrizzle) }
        }
        // The effects fill this panel only, drawn over the toggles
        Box(modifier = Modifier.matchParentSize()) {
            // Every built-in effect uses fillMaxSize, which inside the matchParentSize box means
            // the panel's size rather than the screen's.
            if (showSolarFlare) SolarFlareEffect(onComplete = { onToggleSolarFlare(false) })
            if (showStormSurge) StormSurgeEffect(onComplete = { onToggleStormSurge(false) })
            if (showRainDance) RainDanceEffect(onComplete = { onToggleRainDance(false) })
            if (showDayNight) DayNightEffect(onComplete = { onToggleDayNight(false) })
            if (showLuckyEights) LuckyEightsEffect(onComplete = { onToggleLuckyEights(false) })
            // DrizzleRainEffect gets the same contract as the others: its onComplete reports
            // false, which clears the DRIZZLE toggle.
            if (showDrizzle) DrizzleRainEffect(onComplete = { onToggleDrizzle(false) })
        }
    }
}
