package com.zalmero.ui.screens

import android.media.MediaPlayer
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.zalmero.R
import com.zalmero.audio.AudioManager
import com.zalmero.audio.AudioManagerAdapter
import com.zalmero.data.SecretsManager
import com.zalmero.data.SettingsManager
import com.zalmero.model.GameMode
import kotlinx.coroutines.delay

@Composable
fun StartScreen(
    onStartGame: (GameMode) -> Unit,
    hasSavedGame: Boolean = false, // Indicates if there's a saved game
    onContinueGame: () -> Unit = {}, // Callback to continue saved game
    audioManager: AudioManager? = null, // Audio manager for dynamic play button
    settingsManager: SettingsManager? = null, // Settings manager for music player
    secretsManager: SecretsManager? = null, // Secrets manager for initials display
    getHighScore: (GameMode) -> Int = { 0 }, // Get high score for specific gamemode
    onSecretUnlocked: (String) -> Unit = {}, // Handle secret unlock callback
    onOpenSecretMenu: () -> Unit = {}, // Handle secret menu opening
    onResetThemes: () -> Unit = {}, // Handle theme reset
    isPurpleThemeUnlocked: Boolean = false, // Whether Purple Chaos theme is unlocked
    isPurpleThemeEnabled: Boolean = false, // Whether Purple Chaos theme is enabled
    onPurpleThemeToggle: (Boolean) -> Unit = {}, // Toggle Purple Chaos theme
    isZombieThemeUnlocked: Boolean = false, // Whether Zombie theme is unlocked
    isZombieThemeEnabled: Boolean = false, // Whether Zombie theme is enabled
    onZombieThemeToggle: (Boolean) -> Unit = {}, // Toggle Zombie theme
    isCodeFallThemeUnlocked: Boolean = false, // Whether Code Fall theme is unlocked
    isCodeFallThemeEnabled: Boolean = false, // Whether Code Fall theme is enabled
    onCodeFallThemeToggle: (Boolean) -> Unit = {}, // Toggle Code Fall theme
    isWinterThemeUnlocked: Boolean = false, // Whether Winter theme is unlocked
    isWinterThemeEnabled: Boolean = false, // Whether Winter theme is enabled
    onWinterThemeToggle: (Boolean) -> Unit = {}, // Toggle Winter theme
    isInvertedThemeUnlocked: Boolean = false, // Whether Inverted theme is unlocked
    isInvertedThemeEnabled: Boolean = false, // Whether Inverted theme is enabled
    onInvertedThemeToggle: (Boolean) -> Unit = {}, // Toggle Inverted theme
    isCodeRedThemeUnlocked: Boolean = false, // Whether Code Red theme is unlocked
    isCodeRedThemeEnabled: Boolean = false, // Whether Code Red theme is enabled
    onCodeRedThemeToggle: (Boolean) -> Unit = {}, // Toggle Code Red theme
    isDrizzleEnabled: Boolean = false, // Whether Drizzle theme is enabled
    onDrizzleToggle: (Boolean) -> Unit = {}, // Toggle Drizzle theme
    isSnowEnabled: Boolean = false, // Whether Snow effect is enabled
    onSnowToggle: (Boolean) -> Unit = {}, // Toggle Snow effect
    onFactoryReset: () -> Unit = {}, // Handle factory reset
    // Mini-game launch callbacks
    onPlaySnake: () -> Unit = {},
    onPlayPong: () -> Unit = {},
    onPlayBreakout: () -> Unit = {},
    onPlayVirus: () -> Unit = {},
    onPlayMemoryMatch: () -> Unit = {}, // Launch Memory Match game
    onPlayUpperAtmosphere: () -> Unit = {} // Launch Upper Atmosphere game
) {
    // Bridge the old AudioManager to the new AudioPlayer interface
    val audioAdapter = audioManager?.let { AudioManagerAdapter(it) }
    
    CommonStartScreen(
        onStartGame = onStartGame,
        hasSavedGame = hasSavedGame,
        onContinueGame = onContinueGame,
        audioPlayer = audioAdapter,
        settingsManager = settingsManager,
        secretsManager = secretsManager,
        getHighScore = getHighScore,
        onSecretUnlocked = onSecretUnlocked,
        onOpenSecretMenu = onOpenSecretMenu,
        onResetThemes = onResetThemes,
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
        isDrizzleEnabled = isDrizzleEnabled,
        onDrizzleToggle = onDrizzleToggle,
        isSnowEnabled = isSnowEnabled,
        onSnowToggle = onSnowToggle,
        onFactoryReset = onFactoryReset,
        onPlaySnake = onPlaySnake,
        onPlayPong = onPlayPong,
        onPlayBreakout = onPlayBreakout,
        onPlayVirus = onPlayVirus,
        onPlayMemoryMatch = onPlayMemoryMatch,
        onPlayUpperAtmosphere = onPlayUpperAtmosphere,
        drizzleRainEffect = { onComplete -> DrizzleRainEffect(onComplete) },
        onPlayTrackPreview = { trackIndex ->
            // Preview the track at the selected position
            val allTracks = audioManager?.getAllAvailableTracks()
            if (allTracks != null) {
                // Tracks are matched by list position, as the track selection screen numbers
                // them. If no track is there, nothing plays.
                val track = allTracks.getOrNull(trackIndex)
                if (track != null) {
                    // audioManager is non-null here because allTracks came from it.
                    audioManager.playTrackPreview(track.resourceId)
                }
            }
        }
    )
}

/**
 * Rain Ambient Effect - rain animation with an ambient rain sound
 * Features:
 * - Gentle, continuous rainfall
 * - Timed to the length of the rain sound (8 seconds if it can't be loaded)
 * - Sound and visuals fade in and out
 */
@Composable
internal fun DrizzleRainEffect(onComplete: () -> Unit) {
    val context = LocalContext.current
    
    // Simple raindrop data
    val raindrops = remember {
        // Because 37 and 100 share no factor, the 50 x positions are all distinct. Speeds cycle
        // from 0.8 to 1.2, lengths through 15, 20 and 25 px, and start delays range from 0 to 499
        // ms.
        List(50) { index ->
            Raindrop(
                x = (index * 37 % 100) / 100f,  // Distribute across screen
                speed = 0.8f + (index % 5) * 0.1f,  // Vary speeds
                length = 15f + (index % 3) * 5f,  // Varying lengths
                delay = (index * 23L) % 500  // Stagger start times
            )
        }
    }
    
    // Animation state - using simple Float state
    var isActive by remember { mutableStateOf(true) }
    var globalAlpha by remember { mutableFloatStateOf(0f) }
    
    // Create MediaPlayer for soothing rain sound - use direct Android API
    val mediaPlayer = remember {
        MediaPlayer.create(context, R.raw.rain_ambient_1)
    }
    
    // Get track duration for timing
    val trackDuration = remember {
        // MediaPlayer.create returns null when the resource can't be prepared, so every later call
        // goes through ?. and the timing falls back to 8000 ms.
        mediaPlayer?.duration?.toLong() ?: 8000L  // Default to 8 seconds
    }
    val fadeDuration = 1500L  // 1.5 seconds for smooth fade
    
    // Clean up MediaPlayer
    DisposableEffect(Unit) {
        // Releasing on dispose frees the native player even when the screen leaves before the
        // fades finish.
        onDispose {
            mediaPlayer?.release()
        }
    }
    
    // Play rain sound with smooth fade in/out
    LaunchedEffect(Unit) {
        // MediaPlayer throws IllegalStateException when it is called in the wrong state, for
        // example after release. Any such failure only ends the sound, while the visuals keep
        // their own timeline.
        try {
            // Start at zero volume
            mediaPlayer?.setVolume(0f, 0f)
            // A single pass keeps the sound length equal to the duration used for both timelines.
            mediaPlayer?.isLooping = false
            mediaPlayer?.start()
            
            // Fade in gradually
            val fadeSteps = 30
            val stepDuration = fadeDuration / fadeSteps
            for (i in 0..fadeSteps) {
                val volume = i.toFloat() / fadeSteps
                mediaPlayer?.setVolume(volume, volume)
                delay(stepDuration)
            }
            
            // Hold at full volume - use track duration
            val fullVolumeTime = trackDuration - (fadeDuration * 2)
            // Each audio fade loop runs 31 steps of 1500 / 30 = 50 ms, so about 1550 ms. A track
            // shorter than 3000 ms skips the hold, and the sound then lasts about 3100 ms whatever
            // its real length.
            if (fullVolumeTime > 0) {
                delay(fullVolumeTime)
            }
            
            // Fade out gradually
            for (i in fadeSteps downTo 0) {
                val volume = i.toFloat() / fadeSteps
                mediaPlayer?.setVolume(volume, volume)
                delay(stepDuration)
            }
            
            mediaPlayer?.stop()
        } catch (e: Exception) {
            // Playback errors are ignored
        }
    }
    
    // Track game timing for knowing when to fade visuals
    LaunchedEffect(trackDuration) {
        // Fade in visuals
        val visualFadeDuration = 300L
        val visualFadeSteps = 10
        val visualStepDuration = visualFadeDuration / visualFadeSteps
        
        // The loop starts at 1 because alpha already starts at 0. The peak is 0.7, so the
        // background tint reaches at most 0.7 × 0.3 = 0.21.
        for (i in 1..visualFadeSteps) {
            globalAlpha = (i.toFloat() / visualFadeSteps) * 0.7f
            delay(visualStepDuration)
        }
        
        // Hold visuals until late in the song
        val visualHoldTime = trackDuration - (visualFadeDuration * 2)
        if (visualHoldTime > 0) {
            delay(visualHoldTime)
        }
        
        // Fade out visuals
        for (i in visualFadeSteps downTo 0) {
            globalAlpha = (i.toFloat() / visualFadeSteps) * 0.7f
            delay(visualStepDuration)
        }
        
        // Complete
        isActive = false
        // This runs only after the alpha has returned to 0, so the caller can remove this effect
        // without a visible cut.
        onComplete()
    }
    
    // Draw the effect
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF4682B4).copy(alpha = globalAlpha * 0.3f))
    ) {
        // Draw all raindrops
        raindrops.forEach { drop ->
            AnimatedRaindrop(
                drop = drop,
                isActive = isActive,
                globalAlpha = globalAlpha
            )
        }
    }
}

@Composable
private fun AnimatedRaindrop(
    drop: Raindrop,
    isActive: Boolean,
    globalAlpha: Float
) {
    // Starting above the screen keeps a drop hidden during its start delay.
    var yPosition by remember { mutableFloatStateOf(-0.1f) }
    
    // Animate the raindrop falling
    LaunchedEffect(isActive) {
        if (isActive) {
            delay(drop.delay)  // Stagger start times
            
            // The while condition reads the captured isActive, which stays true. The loop ends
            // when isActive turns false, because the LaunchedEffect key changes and cancels this
            // coroutine.
            while (isActive) {
                yPosition = -0.1f
                // Fall faster using drop.speed (higher speed = faster fall)
                val baseDuration = 1500  // Base fall time
                // At speed 0.8 a fall takes 1875 ms, or 31 ms per step. At speed 1.2 it takes 1250
                // ms, or 20 ms per step.
                val fallDuration = (baseDuration / drop.speed).toLong()
                val steps = 60
                val stepDuration = fallDuration / steps
                
                for (i in 0..steps) {
                    // y runs from -0.1 to 1.1, so each drop enters from above the top edge and
                    // leaves below the bottom edge.
                    yPosition = i * 1.2f / steps - 0.1f
                    delay(stepDuration)
                }
            }
        }
    }
    
    // Only draw if visible on screen
    if (yPosition in 0f..1f) {
        // A Canvas is composed only while the drop is on screen, so drops that are off screen or
        // waiting draw nothing.
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            val x = size.width * drop.x
            val y = size.height * yPosition
            
            // Draw raindrop as a line in light blue
            drawLine(
                color = Color(0xFFADD8E6).copy(alpha = globalAlpha),
                start = Offset(x, y),
                end = Offset(x, y + drop.length),
                strokeWidth = 4f
            )
        }
    }
}
