/*
 * Renders one game session in Compose by collecting the view model's game state and driving the
 * header, a square grid, a forecast ticker and an optional ad slot from it. Every player action is
 * routed back to the view model. Side effects run in keyed LaunchedEffects: starting a fresh game,
 * reporting game over, showing a one-time high-score celebration and unlocking a secret theme and
 * track in endless mode. Music settings are mirrored in local state so the pause menu updates at
 * once, while the audio player is always written first. The pause menu and celebration are drawn
 * after the column in the same Box, so they cover the board when shown.
 */
package com.zalmero.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.zalmero.audio.AudioPlayer
import com.zalmero.audio.SoundEffect
import com.zalmero.data.SecretsManager
import com.zalmero.model.GameMode
import com.zalmero.ui.components.ForecastBar
import com.zalmero.ui.components.GameGrid
import com.zalmero.ui.components.HeaderBar
import com.zalmero.ui.components.HighScoreCelebration
import com.zalmero.ui.components.PauseMenu
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.viewmodel.GameViewModelInterface

/**
 * Nullable collaborators are optional. With no audio player the music controls change nothing and
 * the secret unlock plays no sound. With no secrets manager the unlock never happens. A null high
 * score disables the celebration.
 */
@Composable
fun CommonGameScreen(
    viewModel: GameViewModelInterface,
    gameMode: GameMode,
    onGameOver: () -> Unit,
    onMainMenu: () -> Unit = {},
    onSaveGame: () -> Unit = {},
    isLoadedGame: Boolean = false,
    audioPlayer: AudioPlayer? = null,
    highScore: Int? = null,
    secretsManager: SecretsManager? = null,
    isPurpleThemeEnabled: Boolean = false,
    onPurpleThemeToggle: (Boolean) -> Unit = {},
    onCodeRedThemeUnlocked: () -> Unit = {},
    adContent: @Composable () -> Unit = {}
) {
    // Each emission of the view model's state recomposes the screen, and every derived value below
    // reads from this snapshot.
    val gameState by viewModel.gameState.collectAsState()
    // Music values are read from the audio player once, on first composition, and remember keeps
    // them across recompositions. Without a player they default to enabled and half volume.
    var isMusicEnabled by remember { mutableStateOf(audioPlayer?.isMusicEnabled() ?: true) }
    var musicVolume by remember { mutableFloatStateOf(audioPlayer?.getMusicVolume() ?: 0.5f) }
    // This flag latches: once set, it stays true for this composition, so the celebration shows at
    // most once per screen even while the score keeps rising.
    var hasBeatenHighScore by remember { mutableStateOf(false) }
    var showCelebration by remember { mutableStateOf(false) }
    
    // The score the header shows: blocks removed in endless mode, the score otherwise.
    val shownScore = if (gameMode == GameMode.ENDLESS) gameState.blocksRemoved else gameState.score
    
    // Detect when user beats high score
    LaunchedEffect(shownScore, highScore) {
        // With highScore 1200, scores of 1150 and then 1210 trigger this at 1210. A later 1300
        // does nothing because the flag is already set.
        if (!hasBeatenHighScore && highScore != null && shownScore > highScore) {
            hasBeatenHighScore = true
            showCelebration = true
        }
    }
    
    // Score exactly 8888 achievement
    LaunchedEffect(shownScore) {
        if (shownScore == 8888) secretsManager?.recordAchievement(SecretsManager.ACHIEVEMENT_SCORE_8888)
    }
    
    // Check for 666 easter egg in endless mode, where the shown score is blocks removed
    LaunchedEffect(gameState.blocksRemoved, gameMode) {
        // The comparison is exact equality, so a count that jumps past this value in one move
        // never triggers the unlock. The effect reruns on every change of the count.
        if (gameMode == GameMode.ENDLESS && gameState.blocksRemoved == 666) {
            // Unlock CODE RED theme and track
            if (secretsManager != null && !secretsManager.isThirdLayerUnlocked(SecretsManager.UNLOCK_CODERED_THEME)) {
                secretsManager.unlockThirdLayer(SecretsManager.UNLOCK_CODERED_THEME)
                secretsManager.unlockThirdLayer(SecretsManager.UNLOCK_CODERED_TRACK)
                
                // Update AudioPlayer's unlocked tracks
                if (audioPlayer != null) {
                    // The player's hidden-track set is refreshed after both unlocks, so the track
                    // started next is already included.
                    audioPlayer.setUnlockedHiddenTracks(secretsManager.getThirdLayerUnlocks())
                    audioPlayer.playSound(SoundEffect.SECRET_UNLOCK)
                    
                    // Start CODE RED track!
                    audioPlayer.playMiniGameTrack(SecretsManager.UNLOCK_CODERED_TRACK)
                }
                
                // This is called even without an audio player, so the caller learns of the theme
                // unlock independently of sound.
                onCodeRedThemeUnlocked()
            }
        }
    }
    
    // Keyed on mode and load flag rather than on state, so it runs on entry and not on every state
    // change. A loaded game, or one the view model already started, is kept instead of restarted.
    LaunchedEffect(gameMode, isLoadedGame) {
        if (!isLoadedGame && !gameState.isGameStarted) {
            viewModel.startGame(gameMode)
        }
    }
    
    // The effect also relaunches when isGameOver returns to false, but it does nothing then.
    LaunchedEffect(gameState.isGameOver) {
        if (gameState.isGameOver) {
            onGameOver()
        }
    }
    
    // Endless mode has no clock or move limit, so its header shows a fixed label.
    val timeOrMovesDisplay = when (gameMode) {
        GameMode.TIMED -> formatTime(gameState.timeRemaining)
        GameMode.MOVES -> "MOVES: ${gameState.moves}/${gameState.maxMoves}"
        GameMode.ENDLESS -> "SURVIVAL"
    }
    
    val appColors = LocalAppColors.current
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        appColors.backgroundDark,
                        appColors.backgroundMedium,
                        appColors.backgroundDark
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // In endless mode the header's main number is blocks removed, and the score appears as
            // a heat level instead. Other modes pass null heat.
            HeaderBar(
                score = if (gameMode == GameMode.ENDLESS) gameState.blocksRemoved else gameState.score,
                timeOrMoves = timeOrMovesDisplay,
                highScore = highScore,
                temperature = if (gameMode == GameMode.ENDLESS) gameState.score else null,
                onPauseClick = { viewModel.pauseGame() },
                onHintClick = { viewModel.showHint() }
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // This box takes all the height left after the header, spacers, forecast bar and ad
            // slot, minus the horizontal padding.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
                propagateMinConstraints = false
            ) {
                // Calculate square size that fits both width and height
                val gridSize = minOf(maxWidth, maxHeight)
                
                // gridSize is the smaller bound, so a 360 by 500 dp area gives a 360 dp square and
                // the grid never overflows either axis.
                GameGrid(
                    grid = gameState.grid,
                    selectedCell = gameState.selectedCell,
                    onCellClick = { position -> viewModel.onCellClick(position) },
                    modifier = Modifier.size(gridSize),
                    swapAnimation = gameState.swapAnimation,
                    onSwapGesture = { pos1, pos2 -> viewModel.onSwapGesture(pos1, pos2) },
                    hintPositions = gameState.hintPositions,
                    isPurpleTheme = isPurpleThemeEnabled
                )
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // The ticker lines are rebuilt on each recomposition, so their counters stay in step
            // with the state.
            ForecastBar(
                messages = when (gameMode) {
                    GameMode.ENDLESS -> listOf(
                        "SURVIVAL MODE",
                        "Jordan Vale",
                        "DON'T FREEZE!",
                        "BLOCKS: ${gameState.blocksRemoved}",
                        "TEMP: ${gameState.score}°"
                    )
                    else -> listOf(
                        "JAZZY ON THE 8s",
                        "Jordan Vale",
                        "MATCH 3 OR MORE",
                        "SCORE: ${gameState.score}°",
                        "CASCADE BONUS: ${gameState.cascadeMultiplier}x"
                    )
                }
            )
            
            adContent()
        }
        
        if (gameState.isPaused) {
            // Restart resumes before starting a new game. Main menu resets the view model before
            // navigating. Save resumes only after the caller's save runs.
            PauseMenu(
                onResume = { viewModel.resumeGame() },
                onRestart = { viewModel.resumeGame(); viewModel.startGame(gameMode) },
                onSaveGame = { onSaveGame(); viewModel.resumeGame() },
                onMainMenu = { viewModel.resetGame(); onMainMenu() },
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                onToggleMute = { 
                    audioPlayer?.let {
                        // The toggled value is written to the player first and then read back into
                        // local state, so the menu shows what the player actually holds.
                        it.setMusicEnabled(!isMusicEnabled)
                        isMusicEnabled = it.isMusicEnabled()
                    }
                },
                onVolumeChange = { newVolume: Float ->
                    audioPlayer?.let {
                        // Without an audio player, neither the player nor the slider state
                        // changes.
                        it.setMusicVolume(newVolume)
                        musicVolume = newVolume
                    }
                }
            )
        }
        
        // High score celebration overlay
        if (showCelebration) {
            // Dismissing only hides the overlay, and the latch stays set.
            HighScoreCelebration(
                onAnimationComplete = { showCelebration = false }
            )
        }
    }
}

/**
 * Splits whole seconds into minutes and zero-padded seconds, so 125 gives TIME: 2:05.
 */
private fun formatTime(seconds: Int): String {
    val mins = seconds / 60
    val secs = seconds % 60
    // Minutes are neither padded nor capped, so 3600 seconds shows as TIME: 60:00.
    return String.format("TIME: %d:%02d", mins, secs)
}
