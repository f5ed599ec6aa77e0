/*
 * Hosts the app's navigation in one Composable that keeps the current Screen and a back stack in
 * state. Each branch of its when draws one screen and wires that screen's callbacks to the shared
 * SettingsManager, SecretsManager, score storage, process-wide AudioManager and GameViewModel.
 * Starting, saving, continuing and ending a game all pass through here. The running game is stored
 * as JSON under a single key, and on game over the result is compared with the stored high score
 * for its mode. Unlocks bump a counter so the start screen reads the secret flags again, and a
 * lifecycle observer pauses and resumes the audio with the activity.
 */
package com.zalmero

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalmero.audio.AudioManager
import com.zalmero.audio.AudioManagerAdapter
import com.zalmero.data.SavedCell
import com.zalmero.data.SavedGame
import com.zalmero.data.SecretsManager
import com.zalmero.data.SettingsManager
import com.zalmero.data.createStorage
import com.zalmero.model.GameMode
import com.zalmero.model.GameState
import com.zalmero.model.GridCell
import com.zalmero.model.SpecialType
import com.zalmero.model.WeatherType
import com.zalmero.ui.components.PersistentDrizzleOverlay
import com.zalmero.ui.components.PersistentSnowOverlay
import com.zalmero.ui.screens.CommonGameScreen
import com.zalmero.ui.screens.GameOverScreen
import com.zalmero.ui.screens.StartScreen
import com.zalmero.ui.screens.secrets.BreakoutGameScreen
import com.zalmero.ui.screens.secrets.DeveloperRoomScreen
import com.zalmero.ui.screens.secrets.MemoryMatchGameScreen
import com.zalmero.ui.screens.secrets.PongGameScreen
import com.zalmero.ui.screens.secrets.SecretMenuScreen
import com.zalmero.ui.screens.secrets.secretGameIds
import com.zalmero.ui.screens.secrets.SnakeGameScreen
import com.zalmero.ui.screens.secrets.UpperAtmosphereScreen
import com.zalmero.ui.screens.secrets.VirusGameScreen
import com.zalmero.viewmodel.GameViewModel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Calendar

/**
 * Name of the storage file that holds both the per-mode high scores, keyed "high_score_" plus the
 * mode name, and the saved game JSON.
 */
private const val SCORES_NAME = "weather_match_scores"
/**
 * Only one saved game is kept, and each save overwrites the previous one under this key.
 */
private const val KEY_SAVED_GAME = "saved_game"

/** The mini-game each LAUNCH_GAME id opens. */
private val gameScreens = mapOf(
    SecretsManager.GAME_SNAKE to Screen.SecretSnake,
    SecretsManager.GAME_PONG to Screen.SecretPong,
    SecretsManager.GAME_BREAKOUT to Screen.SecretBreakout,
    SecretsManager.GAME_VIRUS to Screen.SecretVirus,
    SecretsManager.GAME_MEMORY_MATCH to Screen.SecretMemoryMatch,
    SecretsManager.GAME_UPPER_ATMOSPHERE to Screen.SecretUpperAtmosphere
)

/** One AudioManager for the process, made for the application context it plays in. */
private var processAudio: Pair<Context, AudioManager>? = null

/**
 * Returns the cached manager only while the application context is the same object it was built
 * for. Otherwise it builds a new manager for the current application context and caches that pair.
 * Because the application context is one object for the process, later compositions and activity
 * recreations reuse a single player.
 */
private fun processAudioManager(context: Context): AudioManager {
    val app = context.applicationContext
    processAudio?.let { (owner, audio) -> if (owner === app) return audio }
    return AudioManager(app).also { processAudio = app to it }
}

/** Hands the stored settings and unlocks to the audio; enabling the music starts it. */
private fun AudioManager.seed(settings: SettingsManager, secrets: SecretsManager) {
    // Volumes and track sets are applied before setMusicEnabled, so that if that call starts the
    // music, it starts with the stored volumes and track choices.
    musicVolume = settings.musicVolume
    soundVolume = settings.sfxVolume
    rainVolume = settings.drizzleVolume
    snowVolume = settings.snowVolume
    setEnabledTracks(settings.enabledTracks)
    setUnlockedHiddenTracks(secrets.getThirdLayerUnlocks())
    setMusicEnabled(settings.isMusicEnabled)
}

/**
 * Arguments are positional, so they must follow SavedGame's constructor order. Enums are stored by
 * their names.
 */
private fun GameState.toSavedGame() = SavedGame(
    score, moves, maxMoves, timeRemaining, targetScore, cascadeMultiplier, gameMode.name, isGameStarted,
    grid.map { row -> row.map { SavedCell(it.id, it.row, it.col, it.weatherType.name, it.specialType.name) } },
    blocksRemoved
)

/**
 * This is the reverse of toSavedGame. valueOf throws IllegalArgumentException when a stored name
 * matches no entry, so renaming a WeatherType, SpecialType or GameMode entry makes older saves
 * fail to load.
 */
private fun SavedGame.toGameState() = GameState(
    grid = grid.map { row ->
        row.map { GridCell(it.id, it.row, it.col, WeatherType.valueOf(it.weatherType), SpecialType.valueOf(it.specialType)) }
    },
    score = score, moves = moves, maxMoves = maxMoves, timeRemaining = timeRemaining, targetScore = targetScore,
    cascadeMultiplier = cascadeMultiplier, gameMode = GameMode.valueOf(gameMode), isGameStarted = isGameStarted,
    blocksRemoved = blocksRemoved
)

/** ENDLESS is scored by the blocks removed, as its header and game-over screen show it. */
private fun GameState.result() = if (gameMode == GameMode.ENDLESS) blocksRemoved else score

/**
 * The app's navigation host: holds the current [Screen], the managers every screen shares, the
 * process's audio and the game view model, and joins each screen's callbacks to the others.
 */
@Composable
fun ZalmeRoApp(
    initialGame: String?,
    onEnablePurpleTheme: (Boolean) -> Unit,
    onEnableInvertedTheme: (Boolean) -> Unit,
    onEnableZombieTheme: (Boolean) -> Unit,
    onEnableCodeFallTheme: (Boolean) -> Unit,
    onEnableWinterTheme: (Boolean) -> Unit,
    onEnableCodeRedTheme: (Boolean) -> Unit,
    onResetThemes: () -> Unit
) {
    val context = LocalContext.current
    // These managers are created once per composition. createStorage needs AndroidStorageContext
    // to be initialised before this point.
    val settingsManager = remember { SettingsManager() }
    val secretsManager = remember { SecretsManager() }
    val scores = remember { createStorage(SCORES_NAME) }
    // seed runs only when this remember block first runs, so each new composition of the app
    // re-applies the stored settings and unlocks to the shared player.
    val audioManager = remember { processAudioManager(context).apply { seed(settingsManager, secretsManager) } }
    // The view model is scoped to the current ViewModelStoreOwner and survives recomposition and
    // configuration changes. The factory lambda runs only when no instance exists yet.
    val viewModel: GameViewModel = viewModel { GameViewModel(secretsManager) }

    // A GameMode name is checked first, then a mini-game id from gameScreens; anything else, null
    // included, opens Start. For example, "ENDLESS" yields Screen.Game(GameMode.ENDLESS), while an
    // unknown id yields Screen.Start.
    var screen by remember {
        mutableStateOf(
            GameMode.entries.find { it.name == initialGame }?.let { Screen.Game(it) }
                ?: gameScreens[initialGame] ?: Screen.Start
        )
    }
    // Holds the screens left through open. startGame, continue and home clear it, so pressing back
    // from a game or the game-over screen leads to Start.
    val history = remember { mutableStateListOf<Screen>() }
    // open pushes the current screen before switching. back pops the last screen, or falls back to
    // Start when the stack is empty. home drops the whole stack.
    fun open(next: Screen) { history.add(screen); screen = next }
    fun back() { screen = history.removeLastOrNull() ?: Screen.Start }
    fun home() { history.clear(); screen = Screen.Start }
    // Back is intercepted only away from Start. On the start screen the press falls through to the
    // default back handling.
    BackHandler(enabled = screen != Screen.Start) { back() }

    // Bumped by every unlock, so the flags read from SecretsManager below are read again.
    var unlocks by remember { mutableIntStateOf(0) }
    // Gives the audio the current unlock set so newly unlocked hidden tracks can play, then bumps
    // the counter that the Start branch reads.
    fun refreshUnlocks() {
        audioManager.setUnlockedHiddenTracks(secretsManager.getThirdLayerUnlocks())
        unlocks++
    }
    // Runs on each screen change, so unlocks earned inside a mini-game reach the audio and the
    // start screen once the player navigates away.
    LaunchedEffect(screen) { refreshUnlocks() }

    // These are local mirrors of the stored theme and effect flags. The callbacks passed in
    // receive each change, and these mirrors keep the toggles shown by the screens in step.
    var purpleEnabled by remember { mutableStateOf(settingsManager.isPurpleThemeEnabled) }
    var invertedEnabled by remember { mutableStateOf(settingsManager.isInvertedThemeEnabled) }
    var zombieEnabled by remember { mutableStateOf(settingsManager.isZombieThemeEnabled) }
    var codeFallEnabled by remember { mutableStateOf(settingsManager.isCodeFallThemeEnabled) }
    var winterEnabled by remember { mutableStateOf(settingsManager.isWinterThemeEnabled) }
    var codeRedEnabled by remember { mutableStateOf(settingsManager.isCodeRedThemeEnabled) }
    var drizzleEnabled by remember { mutableStateOf(settingsManager.isDrizzleEnabled) }
    var snowEnabled by remember { mutableStateOf(settingsManager.isSnowEnabled) }
    // Turns off all six themes. Drizzle and snow are left as they are.
    val resetThemes = {
        onResetThemes()
        purpleEnabled = false; invertedEnabled = false; zombieEnabled = false
        codeFallEnabled = false; winterEnabled = false; codeRedEnabled = false
    }
    // Shared by the start and game screens. Turning purple on also unlocks the purple remix and
    // refreshes the hidden tracks; turning it off unlocks nothing.
    val enablePurple = { enabled: Boolean ->
        onEnablePurpleTheme(enabled)
        purpleEnabled = enabled
        if (enabled) {
            secretsManager.unlockThirdLayer(SecretsManager.UNLOCK_PURPLE_REMIX)
            refreshUnlocks()
        }
    }

    // The ambient sounds follow the stored effects; music and ambience pause while the activity is stopped.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so ambience starts and the observer is attached once per
    // owner, and the observer is removed on dispose. The drizzle and snow flags are read when the
    // effect runs; later toggles start and stop the sounds through their own callbacks.
    DisposableEffect(lifecycleOwner) {
        if (drizzleEnabled) audioManager.startAmbientRain()
        if (snowEnabled) audioManager.startAmbientSnow()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    audioManager.pauseBackgroundMusic()
                    audioManager.pauseAmbientRain()
                    audioManager.pauseAmbientSnow()
                }
                Lifecycle.Event.ON_START -> {
                    audioManager.resumeBackgroundMusic()
                    audioManager.resumeAmbientRain()
                    audioManager.resumeAmbientSnow()
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Mirrors whether the saved-game key exists. Saving sets it and finishing a loaded game clears
    // it, so the start screen's continue option tracks the store.
    var hasSavedGame by remember { mutableStateOf(scores.getString(KEY_SAVED_GAME, null) != null) }
    // first is whether the last run set a new high score. second is the score to show on the
    // game-over screen, or null when there is none above zero.
    var lastResult by remember { mutableStateOf<Pair<Boolean, Int?>>(false to null) }
    // Returns 0 when the mode has no stored score, which the callers treat as no high score.
    fun bestOf(mode: GameMode) = scores.getInt("high_score_${mode.name}", 0)
    // Resets the view model and clears history before switching, so back from the new game leads
    // to Start.
    fun startGame(mode: GameMode) {
        viewModel.resetGame()
        val now = Calendar.getInstance()
        // Calendar.HOUR is the 12-hour field, so this matches both 8:08 and 20:08.
        if (now.get(Calendar.HOUR) == 8 && now.get(Calendar.MINUTE) == 8) {
            secretsManager.recordAchievement(SecretsManager.ACHIEVEMENT_PLAY_AT_808)
        }
        history.clear()
        screen = Screen.Game(mode)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        when (val current = screen) {
            Screen.Start -> {
                // Reading the counter subscribes this branch to it. Each refreshUnlocks then
                // recomposes the start screen, and the flags below are read from SecretsManager
                // again.
                unlocks
                val thirdLayer = secretsManager.getThirdLayerUnlocks()
                StartScreen(
                    onStartGame = ::startGame,
                    hasSavedGame = hasSavedGame,
                    onContinueGame = {
                        scores.getString(KEY_SAVED_GAME, null)?.let { json ->
                            val state = Json.decodeFromString<SavedGame>(json).toGameState()
                            // When the key is missing, nothing happens. Decoding throws if the
                            // JSON or an enum name no longer fits. The state is loaded into the
                            // view model before the switch, and isLoaded makes the end of this
                            // game delete the save.
                            viewModel.loadGame(state)
                            history.clear()
                            screen = Screen.Game(state.gameMode, isLoaded = true)
                        }
                    },
                    audioManager = audioManager,
                    settingsManager = settingsManager,
                    secretsManager = secretsManager,
                    getHighScore = ::bestOf,
                    onSecretUnlocked = { id ->
                        if (id == "winter_night") {
                            // Only the winter night secret unlocks extra items, namely the winter
                            // theme and the winter track. Every secret id triggers a refresh.
                            secretsManager.unlockThirdLayer(SecretsManager.UNLOCK_WINTER_THEME)
                            secretsManager.unlockThirdLayer(SecretsManager.UNLOCK_WINTER_TRACK)
                        }
                        refreshUnlocks()
                    },
                    onOpenSecretMenu = { open(Screen.SecretMenu) },
                    onResetThemes = { resetThemes(); refreshUnlocks() },
                    isPurpleThemeUnlocked = SecretsManager.UNLOCK_BREAKOUT_THEME in thirdLayer,
                    isPurpleThemeEnabled = purpleEnabled,
                    onPurpleThemeToggle = enablePurple,
                    isZombieThemeUnlocked = SecretsManager.UNLOCK_ZOMBIE_THEME in thirdLayer,
                    isZombieThemeEnabled = zombieEnabled,
                    onZombieThemeToggle = { onEnableZombieTheme(it); zombieEnabled = it },
                    isCodeFallThemeUnlocked = SecretsManager.UNLOCK_CODEFALL_THEME in thirdLayer,
                    isCodeFallThemeEnabled = codeFallEnabled,
                    onCodeFallThemeToggle = { onEnableCodeFallTheme(it); codeFallEnabled = it },
                    isWinterThemeUnlocked = SecretsManager.UNLOCK_WINTER_THEME in thirdLayer,
                    isWinterThemeEnabled = winterEnabled,
                    onWinterThemeToggle = { onEnableWinterTheme(it); winterEnabled = it },
                    isInvertedThemeUnlocked = secretsManager.isSecretUnlocked("solar_flare"),
                    isInvertedThemeEnabled = invertedEnabled,
                    onInvertedThemeToggle = { onEnableInvertedTheme(it); invertedEnabled = it },
                    isCodeRedThemeUnlocked = SecretsManager.UNLOCK_CODERED_THEME in thirdLayer,
                    isCodeRedThemeEnabled = codeRedEnabled,
                    onCodeRedThemeToggle = { onEnableCodeRedTheme(it); codeRedEnabled = it },
                    isDrizzleEnabled = drizzleEnabled,
                    onDrizzleToggle = { enabled ->
                        settingsManager.isDrizzleEnabled = enabled
                        drizzleEnabled = enabled
                        if (enabled) audioManager.startAmbientRain() else audioManager.stopAmbientRain()
                    },
                    isSnowEnabled = snowEnabled,
                    onSnowToggle = { enabled ->
                        settingsManager.isSnowEnabled = enabled
                        snowEnabled = enabled
                        if (enabled) audioManager.startAmbientSnow() else audioManager.stopAmbientSnow()
                    },
                    onFactoryReset = {
                        settingsManager.clearAllData()
                        resetThemes()
                        drizzleEnabled = false
                        snowEnabled = false
                        audioManager.stopAmbientRain()
                        audioManager.stopAmbientSnow()
                        audioManager.seed(settingsManager, secretsManager)
                    },
                    onPlaySnake = { open(Screen.SecretSnake) },
                    onPlayPong = { open(Screen.SecretPong) },
                    onPlayBreakout = { open(Screen.SecretBreakout) },
                    onPlayVirus = { open(Screen.SecretVirus) },
                    onPlayMemoryMatch = { open(Screen.SecretMemoryMatch) },
                    onPlayUpperAtmosphere = { open(Screen.SecretUpperAtmosphere) }
                )
            }
            is Screen.Game -> {
                // This is a snapshot read before the run, and a new high score must strictly
                // exceed it. For example, best 1200 and result 1200 gives (false, 1200). Best 0
                // and result 500 gives (true, 500). Best 0 and result 0 gives (false, null).
                val best = bestOf(current.mode)
                CommonGameScreen(
                    viewModel = viewModel,
                    gameMode = current.mode,
                    onGameOver = {
                        val result = viewModel.gameState.value.result()
                        val isNew = result > best
                        if (isNew) scores.putInt("high_score_${current.mode.name}", result)
                        if (current.isLoaded) {
                            // Only a game resumed from the save consumes it. A freshly started
                            // game that ends leaves an earlier save in place.
                            scores.remove(KEY_SAVED_GAME)
                            hasSavedGame = false
                        }
                        lastResult = isNew to (if (isNew) result else best.takeIf { it > 0 })
                        screen = Screen.GameOver
                    },
                    onMainMenu = ::home,
                    onSaveGame = {
                        scores.putString(KEY_SAVED_GAME, Json.encodeToString(viewModel.gameState.value.toSavedGame()))
                        hasSavedGame = true
                    },
                    isLoadedGame = current.isLoaded,
                    audioPlayer = remember(audioManager) { AudioManagerAdapter(audioManager) },
                    highScore = best.takeIf { it > 0 },
                    secretsManager = secretsManager,
                    isPurpleThemeEnabled = purpleEnabled,
                    onPurpleThemeToggle = enablePurple,
                    onCodeRedThemeUnlocked = { refreshUnlocks() }
                )
            }
            // The view model still holds the finished game's state, so Play Again restarts the
            // same mode. Main Menu resets that state before going home.
            Screen.GameOver -> {
                val mode = viewModel.gameState.collectAsState().value.gameMode
                GameOverScreen(
                    viewModel = viewModel,
                    onPlayAgain = { startGame(mode) },
                    onMainMenu = {
                        viewModel.resetGame()
                        home()
                    },
                    isNewHighScore = lastResult.first,
                    highScore = lastResult.second
                )
            }
            // An id that is neither "dev_room" nor mapped through secretGameIds to a gameScreens
            // entry opens nothing.
            Screen.SecretMenu -> SecretMenuScreen(
                secretsManager = secretsManager,
                onBack = ::back,
                // The developer room comes before its Virus game; the other game secrets open their game.
                onSelectSecret = { id ->
                    (if (id == "dev_room") Screen.DeveloperRoom else secretGameIds[id]?.let(gameScreens::get))?.let(::open)
                }
            )
            // Mini-games leave through back, so they return to whatever opened them. A mini-game
            // opened as the initial screen has an empty history and returns to Start.
            Screen.SecretSnake -> SnakeGameScreen(::back, secretsManager, audioManager)
            Screen.SecretPong -> PongGameScreen(::back, secretsManager, audioManager)
            Screen.SecretMemoryMatch -> MemoryMatchGameScreen(::back, secretsManager, audioManager)
            // Breakout, UpperAtmosphere and Virus take the audio before the secrets, while Snake,
            // Pong and MemoryMatch take them in the reverse order. These positional arguments must
            // match each screen's signature.
            Screen.SecretBreakout -> BreakoutGameScreen(::back, audioManager, secretsManager)
            Screen.SecretUpperAtmosphere -> UpperAtmosphereScreen(::back, audioManager, secretsManager)
            Screen.SecretVirus -> VirusGameScreen(::back, audioManager, secretsManager)
            // Opening Virus from here pushes the room onto history, so backing out of Virus
            // returns to the room.
            Screen.DeveloperRoom -> DeveloperRoomScreen(
                onBack = ::back,
                audioManager = audioManager,
                secretsManager = secretsManager,
                onNavigateToVirus = { open(Screen.SecretVirus) }
            )
        }

        // The overlays are drawn after the screen inside the Box, so they sit on top of every
        // screen. The drizzle intensity comes from the view model, while snow takes only its
        // on/off flag.
        val rainIntensity by viewModel.rainIntensity.collectAsState()
        PersistentDrizzleOverlay(isEnabled = drizzleEnabled, intensity = rainIntensity)
        PersistentSnowOverlay(isEnabled = snowEnabled)
    }
}
