/*
 * Runs a timed meteor-dodging mini-game in which the player steers a ship along the bottom of a
 * play field and uses limited shield charges to survive. The game moves through the phases
 * COUNTDOWN, PLAYING, and then VICTORY or GAME_OVER. Several LaunchedEffect coroutines are keyed
 * on the phase, so each phase change cancels and restarts them: one counts down, one ticks the
 * clock, one spawns meteors, and one moves meteors, tests collisions and applies keyboard
 * steering. Input handlers, the pause menu and the two top-level helpers all write the same
 * remembered state holders that those loops read. The game area publishes its pixel size for the
 * loops to use, and the loops idle until that size is known.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.audio.AudioPlayer
import com.zalmero.audio.SoundEffect
import com.zalmero.data.SecretsManager
import com.zalmero.ui.components.CommonMiniGamePauseMenu
import com.zalmero.ui.theme.LocalAppColors
import kotlinx.coroutines.delay
import kotlin.random.Random

// This file holds the upper atmosphere mini-game screen: its tuning constants, the composable
// that sets up the game state, the game loops and the layout, and at the end the two helpers it
// calls with state holders, activateShield and resetGame.

// ============================================================
// CONSTANTS
// ============================================================

/** Game difficulty: meteors spawn at this minimum interval after ramp */
private const val MIN_SPAWN_INTERVAL_MS = 400L

/** Game difficulty: starting meteor speed in pixels per second */
private const val METEOR_BASE_SPEED = 300f

/** Gameplay: starting number of shield charges */
private const val INITIAL_SHIELD_CHARGES = 3

/** Gameplay: duration of shield activation in milliseconds */
private const val SHIELD_DURATION_MS = 500L

/** Gameplay: total time to survive to win (in seconds) */
private const val GAME_DURATION_SECONDS = 45

/** Gameplay: size of meteors in pixels */
private const val METEOR_SIZE = 30f

/** Gameplay: player ship width in pixels */
private const val PLAYER_WIDTH = 60f

/** Gameplay: player ship height in pixels */
private const val PLAYER_HEIGHT = 40f

/** Game difficulty: initial spawn interval in milliseconds */
private const val INITIAL_SPAWN_INTERVAL_MS = 1000L

// ============================================================
// MAIN SCREEN COMPOSABLE
// ============================================================

/**
 * Upper Atmosphere - A cosmic survival mini-game where players dodge meteors
 * by moving their ship left/right and activating energy shields with taps.
 *
 * Features:
 * - Drag or arrow keys to move the player ship
 * - Tap or spacebar to activate a 0.5-second shield
 * - 3 shield charges to break if meteors hit
 * - Survive 45 seconds to win
 * - Perfect run achievement (win with 0 charges used) grants Third Layer access
 */
@Composable
fun CommonUpperAtmosphereScreen(
    onBack: () -> Unit,
    audioPlayer: AudioPlayer? = null,
    secretsManager: SecretsManager? = null,
    onScoreEvent: () -> Unit = {}
) {
    val appColors = LocalAppColors.current
    // Density converts the pixel-based gameplay constants into dp, so the drawn ship and meteors
    // match the sizes used by the collision test.
    val density = LocalDensity.current

    // === Game State ===
    val gamePhaseState = remember { mutableStateOf(GamePhase.COUNTDOWN) }
    // Each value is kept both as its State object and as a delegated var. The State objects go to
    // activateShield and resetGame, so those helpers write the very values that composition and
    // the effects read through the delegated vars.
    var gamePhase by gamePhaseState
    val countdownValueState = remember { mutableIntStateOf(3) }
    var countdownValue by countdownValueState
    val timeRemainingState = remember { mutableIntStateOf(GAME_DURATION_SECONDS) }
    var timeRemaining by timeRemainingState
    val shieldChargesState = remember { mutableIntStateOf(INITIAL_SHIELD_CHARGES) }
    var shieldCharges by shieldChargesState
    val scoreState = remember { mutableIntStateOf(0) }
    var score by scoreState
    val isShieldActiveState = remember { mutableStateOf(false) }
    var isShieldActive by isShieldActiveState
    val shieldUsedCountState = remember { mutableIntStateOf(0) }
    var shieldUsedCount by shieldUsedCountState
    // Nullable: it stays null when no secretsManager is given, and the BEST column in the stats
    // row appears only while it holds a value. resetGame never touches it, so it carries across
    // restarts.
    var highScore by remember { mutableStateOf(secretsManager?.getSecretGameHighScore("upper_atmosphere")) }
    val isNewHighScoreState = remember { mutableStateOf(false) }
    var isNewHighScore by isNewHighScoreState

    // === Pause State ===
    val isPausedState = remember { mutableStateOf(false) }
    var isPaused by isPausedState
    // Starts from the audio player's current settings, falling back to enabled music at half
    // volume when no player is given. The pause menu keeps these in step with the player.
    var isMusicEnabled by remember { mutableStateOf(audioPlayer?.isMusicEnabled() ?: true) }
    var musicVolume by remember { mutableStateOf(audioPlayer?.getMusicVolume() ?: 0.5f) }

    // === Player Position (normalized 0-1) ===
    val playerXState = remember { mutableFloatStateOf(0.5f) }
    // Holds the ship centre as a fraction of the game width. The collision loop and the drawing
    // code both multiply it by the width in pixels, and every input path clamps it to 0.1..0.9.
    var playerX by playerXState

    // === Meteor State ===
    val meteors = remember { mutableStateListOf<Meteor>() }
    // Increases once per spawned meteor, so ids are distinct within a run. resetGame sets it back
    // to 0.
    val meteorIdCounterState = remember { mutableIntStateOf(0) }
    var meteorIdCounter by meteorIdCounterState

    // === Focus for keyboard ===
    val focusRequester = remember { FocusRequester() }

    // === Keyboard movement state ===
    var movingLeft by remember { mutableStateOf(false) }
    // Key down sets these flags and key up clears them; the movement loop reads them on every
    // tick. If both are held, the left step and then the right step are applied, and the net move
    // is zero unless a clamp cuts one of them.
    var movingRight by remember { mutableStateOf(false) }

    // === Game area dimensions ===
    var gameWidth by remember { mutableFloatStateOf(0f) }
    // These hold pixel sizes written by the game area during composition. Both start at 0, and the
    // spawn and movement loops only wait in 100 ms steps until they become positive.
    var gameHeight by remember { mutableFloatStateOf(0f) }

    // === Request focus ===
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // === Countdown ===
    LaunchedEffect(gamePhase) {
        // Because this effect is keyed on gamePhase, resetGame setting COUNTDOWN relaunches it. It
        // shows 3, 2 and 1 for one second each, and switching to PLAYING afterwards starts the
        // timer, spawn and movement effects.
        if (gamePhase == GamePhase.COUNTDOWN) {
            for (i in 3 downTo 1) {
                countdownValue = i
                delay(1000)
            }
            gamePhase = GamePhase.PLAYING
        }
    }

    // === Timer ===
    LaunchedEffect(gamePhase) {
        // Each PLAYING effect returns at once for any other phase. When the phase changes away
        // from PLAYING, Compose cancels the running coroutine at its next suspension.
        if (gamePhase != GamePhase.PLAYING) return@LaunchedEffect
        while (timeRemaining > 0 && gamePhase == GamePhase.PLAYING) {
            if (!isPaused) {
                // The pause flag is checked again after the delay, so a second in which the game
                // was paused is not counted. Time spent in a partial second before the pause is
                // lost rather than carried over.
                delay(1000)
                if (!isPaused && gamePhase == GamePhase.PLAYING) {
                    timeRemaining--
                }
            } else {
                delay(100) // Check pause state more frequently
            }
        }
        // The loop also ends when the movement loop sets GAME_OVER. Only running the clock down to
        // zero while still PLAYING counts as a win.
        if (timeRemaining <= 0 && gamePhase == GamePhase.PLAYING) {
            // Victory!
            gamePhase = GamePhase.VICTORY
            audioPlayer?.playSound(SoundEffect.GAME_WIN)

            // Calculate score: base + unused shield bonus + perfect bonus
            val baseScore = GAME_DURATION_SECONDS * 10
            // Each unspent charge adds 50 points. Example: 0 charges used gives 450 + 150 + 200 =
            // 800, 2 used gives 450 + 50 = 500, and all 3 used gives 450.
            val timeBonus = (INITIAL_SHIELD_CHARGES - shieldUsedCount) * 50
            val perfectBonus = if (shieldUsedCount == 0) 200 else 0
            score = baseScore + timeBonus + perfectBonus

            // Save score and check for new high score
            val isNew = secretsManager?.saveSecretGameScore("upper_atmosphere", score) ?: false
            if (isNew) {
                isNewHighScore = true
                highScore = score
            }

            // Perfect run = 0 shield charges used
            if (shieldUsedCount == 0) {
                // The perfect-run unlock depends on shieldUsedCount, which counts both manual
                // activations and the charges spent automatically on a hit.
                secretsManager?.unlockThirdLayer("upper_atmosphere_perfect")
            }

            // In this effect the callback fires only on victory; the game-over branch in the
            // movement loop does not call it.
            onScoreEvent()
        }
    }

    // === Meteor spawning ===
    LaunchedEffect(gamePhase) {
        if (gamePhase != GamePhase.PLAYING) return@LaunchedEffect

        while (gamePhase == GamePhase.PLAYING) {
            if (!isPaused && gameWidth > 0) {
                // Difficulty ramps up over time
                val timeProgress = (GAME_DURATION_SECONDS - timeRemaining).toFloat() / GAME_DURATION_SECONDS
                // Example: at the start timeProgress is 0 and the interval is 1000 ms. With 15 s
                // left, progress is 30/45 ≈ 0.667, so the interval is 1000 − 400 = 600 ms. At zero
                // time left it reaches 1000 − 600 = 400 ms.
                val spawnInterval = INITIAL_SPAWN_INTERVAL_MS - (600L * timeProgress).toLong()

                // Each meteor's x centre is drawn from anywhere across the width, and y starts one
                // meteor size above the top edge. Its fall speed is between 300 and 450 px/s, and
                // its sideways drift is between −25 and +25 px/s.
                meteors.add(
                    Meteor(
                        id = meteorIdCounter++,
                        x = Random.nextFloat() * gameWidth,
                        y = -METEOR_SIZE,
                        speed = METEOR_BASE_SPEED + (Random.nextFloat() * 150f),
                        drift = (Random.nextFloat() - 0.5f) * 50f
                    )
                )

                // The maxOf floor keeps the wait at 400 ms or more even if timeProgress ever
                // exceeded 1.
                delay(maxOf(spawnInterval, MIN_SPAWN_INTERVAL_MS))
            } else {
                delay(100) // Check pause state more frequently
            }
        }
    }

    // === Collision detection and movement loop ===
    LaunchedEffect(gamePhase) {
        if (gamePhase != GamePhase.PLAYING) return@LaunchedEffect

        // This is the timestamp of the previous frame. Motion is scaled by real elapsed time, so
        // uneven frame gaps do not change meteor speed.
        var lastTime = System.currentTimeMillis()

        while (gamePhase == GamePhase.PLAYING) {
            if (!isPaused && gameHeight > 0) {
                val currentTime = System.currentTimeMillis()
                // Converts milliseconds to seconds. Example: a 20 ms gap gives 0.02 s, so a meteor
                // at 300 px/s falls 6 px in that frame.
                val deltaTime = (currentTime - lastTime) / 1000f
                lastTime = currentTime

                // Track meteors to remove
                val toRemove = mutableListOf<Meteor>()

                // Update meteors
                meteors.forEach { meteor ->
                    meteor.y += meteor.speed * deltaTime
                    // Position is changed in place on the Meteor objects; the list itself changes
                    // only when meteors are added or removed.
                    meteor.x += meteor.drift * deltaTime

                    // Remove if off screen
                    if (meteor.y > gameHeight + METEOR_SIZE) {
                        // A meteor counts as off-screen only once its centre is a full meteor size
                        // below the bottom edge. A meteor can land in toRemove twice, which
                        // removeAll handles.
                        toRemove.add(meteor)
                    }

                    // Check collision with player
                    val playerLeft = playerX * gameWidth - PLAYER_WIDTH / 2
                    val playerRight = playerX * gameWidth + PLAYER_WIDTH / 2
                    val playerTop = gameHeight - PLAYER_HEIGHT - 20f
                    val playerBottom = gameHeight - 20f

                    val meteorLeft = meteor.x - METEOR_SIZE / 2
                    val meteorRight = meteor.x + METEOR_SIZE / 2
                    val meteorTop = meteor.y - METEOR_SIZE / 2
                    val meteorBottom = meteor.y + METEOR_SIZE / 2

                    // This is an axis-aligned box overlap test. The comparisons are strict, so
                    // boxes whose edges only touch do not collide.
                    val collides = meteorRight > playerLeft &&
                            meteorLeft < playerRight &&
                            meteorBottom > playerTop &&
                            meteorTop < playerBottom

                    // The phase check stops later meteors in the same pass from hitting again once
                    // this pass has already set GAME_OVER.
                    if (collides && gamePhase == GamePhase.PLAYING) {
                        // While the shield is up, any overlapping meteor is destroyed at no cost,
                        // whether the shield was tapped on or turned on by a hit.
                        if (isShieldActive) {
                            // Shield blocks the hit - no charge lost
                            audioPlayer?.playSound(SoundEffect.BLOCK_BREAK)
                            toRemove.add(meteor)
                        } else if (shieldCharges > 0) {
                            // Spend a charge
                            shieldCharges--
                            shieldUsedCount++
                            isShieldActive = true
                            // A hit with charges left spends one and also raises the shield for
                            // SHIELD_DURATION_MS. Other meteors that overlap during that window
                            // are then absorbed by the branch above instead of costing more
                            // charges.
                            audioPlayer?.playSound(SoundEffect.LOSE_LIFE)
                            toRemove.add(meteor)
                        } else {
                            // Game over!
                            gamePhase = GamePhase.GAME_OVER
                            // The forEach still visits the remaining meteors, but their hits are
                            // ignored. The outer while exits after this pass's 16 ms delay, once
                            // it sees the new phase.
                            audioPlayer?.playSound(SoundEffect.BREAKOUT_LOSE)

                            // Calculate score based on time survived
                            val survivedTime = GAME_DURATION_SECONDS - timeRemaining
                            // Example: dying with 30 s left gives 45 − 30 = 15 s survived, for a
                            // score of 150. A game over carries no shield bonus.
                            score = survivedTime * 10

                            // Save score and check for new high score
                            val isNew = secretsManager?.saveSecretGameScore("upper_atmosphere", score) ?: false
                            if (isNew) {
                                isNewHighScore = true
                                highScore = score
                            }
                        }
                    }
                }

                // Remove off-screen and hit meteors
                meteors.removeAll(toRemove)

                // Update player position based on keyboard input
                val moveSpeed = 0.02f
                // Keyboard steering moves a fixed 0.02 of the width per tick, not per second.
                // Crossing from 0.1 to 0.9 takes 40 ticks.
                if (movingLeft) {
                    playerX = (playerX - moveSpeed).coerceIn(0.1f, 0.9f)
                }
                if (movingRight) {
                    playerX = (playerX + moveSpeed).coerceIn(0.1f, 0.9f)
                }

                // This sets the tick pace only. Meteor motion uses the measured deltaTime, while
                // keyboard steering speed depends on how often ticks actually run.
                delay(16) // ~60 FPS
            } else {
                // Resetting the timestamp while paused or before the area is sized means the first
                // frame after resuming does not move meteors by the whole paused span.
                lastTime = System.currentTimeMillis()
                delay(100) // Check pause state more frequently
            }
        }
    }

    // === Shield timer ===
    LaunchedEffect(isShieldActive) {
        // Keyed on the flag, so a new countdown starts only when it turns true. Setting it true
        // while it is already true does not extend the shield, and activateShield refuses in that
        // case anyway.
        if (isShieldActive) {
            delay(SHIELD_DURATION_MS)
            isShieldActive = false
        }
    }

    // === Background gradient ===
    val spaceGradient = listOf(
        Color(0xFF0D0221),
        Color(0xFF190A33),
        Color(0xFF240B44),
        Color(0xFF190A33),
        Color(0xFF0D0221)
    )

    // === Main layout ===
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(spaceGradient))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                when (event.type) {
                    // Returning true marks the key as consumed; other keys return false so they
                    // pass on.
                    KeyEventType.KeyDown -> when (event.key) {
                        Key.A, Key.DirectionLeft -> { movingLeft = true; true }
                        Key.D, Key.DirectionRight -> { movingRight = true; true }
                        // Spacebar is also guarded inside activateShield, which requires PLAYING,
                        // an idle shield and a charge left.
                        Key.Spacebar -> {
                            // No shield while paused, or the press would spend a charge.
                            if (!isPaused) activateShield(
                                audioPlayer, shieldChargesState, isShieldActiveState, gamePhaseState, shieldUsedCountState
                            )
                            true
                        }
                        // P toggles pause and Escape only pauses. Both act only during PLAYING, so
                        // neither has an effect during the countdown or on the end screen.
                        Key.P -> { if (gamePhase == GamePhase.PLAYING) isPaused = !isPaused; true }
                        Key.Escape -> { if (gamePhase == GamePhase.PLAYING) isPaused = true; true }
                        else -> false
                    }
                    // Clearing the flag on key up stops movement. Without the release, the loop
                    // would keep steering every tick.
                    KeyEventType.KeyUp -> when (event.key) {
                        Key.A, Key.DirectionLeft -> { movingLeft = false; true }
                        Key.D, Key.DirectionRight -> { movingRight = false; true }
                        else -> false
                    }
                    else -> false
                }
            }
            .pointerInput(gamePhase) {
                // Keying on gamePhase restarts this block whenever the phase changes. Tap
                // detection is installed only while PLAYING and is absent in every other phase.
                if (gamePhase == GamePhase.PLAYING) {
                    detectTapGestures(
                        onTap = {
                            activateShield(
                                audioPlayer, shieldChargesState, isShieldActiveState, gamePhaseState, shieldUsedCountState
                            )
                        }
                    )
                }
            }
    ) {
        // === Main Content Column ===
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(modifier = Modifier.height(24.dp))

            // Header
            Text(
                text = "[ COSMIC SURVIVAL ]",
                letterSpacing = 4.sp,
                style = MaterialTheme.typography.labelSmall,
                color = appColors.accent.copy(alpha = 0.7f)
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "UPPER ATMOSPHERE",
                letterSpacing = 2.sp,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineMedium,
                color = appColors.highlight
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Stats Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(appColors.dataBar.copy(alpha = 0.8f))
                    .border(1.dp, appColors.gridBorder, RoundedCornerShape(8.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Time
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("TIME", style = MaterialTheme.typography.labelSmall, color = appColors.textSecondary)
                    // The time turns red in the last ten seconds.
                    Text(
                        text = "$timeRemaining",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = if (timeRemaining <= 10) Color.Red else appColors.highlight
                    )
                }

                // Shield Charges
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("SHIELDS", style = MaterialTheme.typography.labelSmall, color = appColors.textSecondary)
                    // The shield count turns red at zero, when the next unshielded hit ends the
                    // game.
                    Text(
                        text = "$shieldCharges",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = if (shieldCharges == 0) Color.Red else Color(0xFF00BFFF)
                    )
                }

                // High Score
                highScore?.let { best ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // This column exists only when a high score is known, so the row shows
                        // either two or three entries.
                        Text("BEST", style = MaterialTheme.typography.labelSmall, color = appColors.textSecondary)
                        Text(
                            text = "$best",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = appColors.accent
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // === Game Area ===
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Transparent)
                    .border(2.dp, appColors.accent.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                    .pointerInput(gamePhase) {
                        if (gamePhase == GamePhase.PLAYING) {
                            detectDragGestures(
                                onDrag = { change, _ ->
                                    if (size.width > 0) {
                                        // The finger's x within this box maps straight to the ship
                                        // centre. Example: in a 400 px wide box, a drag at x = 20
                                        // gives 0.05, which is clamped to 0.1.
                                        playerX = (change.position.x / size.width).coerceIn(0.1f, 0.9f)
                                    }
                                }
                            )
                        }
                    }
            ) {
                // maxWidth and maxHeight are in dp; converting them to pixels puts them in the
                // same units as the pixel constants and the meteor coordinates.
                val boxWidth = with(density) { maxWidth.toPx() }
                val boxHeight = with(density) { maxHeight.toPx() }

                // Update dimensions
                gameWidth = boxWidth
                // Writing these during composition is how the loops learn the play-field size.
                // They are refreshed on each recomposition of this box, so a resize reaches the
                // loops.
                gameHeight = boxHeight

                // === Star Background ===
                val infiniteTransition = rememberInfiniteTransition(label = "stars")
                // The alpha goes from 0.3 to 1 over 2 s and back again, without end, and every
                // star shares it.
                val starAlpha by infiniteTransition.animateFloat(
                    initialValue = 0.3f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(2000, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "starAlpha"
                )

                // Fixed star positions
                val stars = remember { List(30) { Triple(Random.nextFloat(), Random.nextFloat(), Random.nextFloat() * 3f + 1f) } }
                // Each star is stored as fractions x and y in [0, 1) and a size from 1 to 4 dp,
                // fixed for as long as this box stays composed. Brightness scales with size: a 1
                // dp star gets starAlpha × 0.625 and a 4 dp star gets starAlpha × 1.0.
                stars.forEach { (x, y, size) ->
                    Box(
                        modifier = Modifier
                            .offset { IntOffset((x * boxWidth).toInt(), (y * boxHeight).toInt()) }
                            .size(size.dp)
                            .background(Color.White.copy(alpha = starAlpha * (size / 8f + 0.5f)), CircleShape)
                    )
                }

                // === Meteors ===
                meteors.forEach { meteor ->
                    Box(
                        modifier = Modifier
                            .offset(MeteorOffset(meteor))
                            .size(with(density) { METEOR_SIZE.toDp() })
                            .shadow(8.dp, CircleShape)
                            .background(
                                Brush.radialGradient(
                                    listOf(
                                        Color(0xFFFF6B35),
                                        Color(0xFFCC4400),
                                        Color(0xFF882200)
                                    )
                                ),
                                CircleShape
                            )
                    )
                }

                // === Player Ship ===
                val shipX = playerX * boxWidth
                // The ship's top edge matches playerTop in the collision loop, so the drawn ship
                // and the hit box share the same vertical band.
                val shipY = boxHeight - PLAYER_HEIGHT - 20f

                // Shield effect
                if (isShieldActive) {
                    // The shield overlay is 80 px wide and PLAYER_WIDTH (60 px) tall, converted to
                    // dp. It is drawn before the ship body so the ship sits on top of it.
                    Box(
                        modifier = Modifier
                            .offset(ShieldOffset(shipX, shipY))
                            .size(with(density) { 80f.toDp() }, with(density) { PLAYER_WIDTH.toDp() })
                            .background(
                                Color(0xFF00BFFF).copy(alpha = 0.4f),
                                RoundedCornerShape(50)
                            )
                    )
                }

                // Ship body
                Box(
                    modifier = Modifier
                        .offset(PlayerLeftEdgeOffset(shipX, shipY))
                        .size(with(density) { PLAYER_WIDTH.toDp() }, with(density) { PLAYER_HEIGHT.toDp() })
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFF4488FF),
                                    Color(0xFF2266CC)
                                )
                            ),
                            RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomStart = 8.dp, bottomEnd = 8.dp)
                        )
                        .border(
                            2.dp,
                            if (isShieldActive) Color(0xFF00BFFF) else Color(0xFF6699FF),
                            RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomStart = 8.dp, bottomEnd = 8.dp)
                        )
                )

                // === Countdown Overlay ===
                if (gamePhase == GamePhase.COUNTDOWN) {
                    // This shows the countdownValue written by the countdown effect. It covers the
                    // game area only, not the stats row.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "$countdownValue",
                            style = MaterialTheme.typography.displayLarge,
                            fontWeight = FontWeight.Black,
                            color = appColors.highlight
                        )
                    }
                }

                // === Game Over / Victory Overlay ===
                if (gamePhase == GamePhase.VICTORY || gamePhase == GamePhase.GAME_OVER) {
                    // One overlay serves both end phases; its banners, title and button label
                    // switch on the phase.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.8f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // New high score celebration
                            if (isNewHighScore) {
                                Text(
                                    text = "NEW HIGH SCORE!",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = appColors.accent
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                            }

                            // Perfect run celebration
                            if (gamePhase == GamePhase.VICTORY && shieldUsedCount == 0) {
                                // This banner needs victory as well; a game over with no shield
                                // used shows only the title.
                                Text(
                                    text = "PERFECT RUN!",
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Black,
                                    color = Color(0xFFFFD700)
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                            }

                            Text(
                                text = if (gamePhase == GamePhase.VICTORY) "MISSION COMPLETE" else "MISSION FAILED",
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.Black,
                                color = if (gamePhase == GamePhase.VICTORY) Color(0xFF00FF00) else Color.Red
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "SCORE: $score",
                                style = MaterialTheme.typography.titleLarge,
                                color = appColors.highlight
                            )
                            Spacer(modifier = Modifier.height(16.dp))

                            // Play Again button
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(appColors.accent)
                                    .clickable {
                                        // Restarting from here returns the game to COUNTDOWN,
                                        // which relaunches the countdown effect and then the whole
                                        // PLAYING pipeline.
                                        resetGame(
                                            meteors, gamePhaseState, countdownValueState, timeRemainingState,
                                            shieldChargesState, shieldUsedCountState, scoreState, isNewHighScoreState,
                                            playerXState, meteorIdCounterState, isPausedState
                                        )
                                    }
                                    .padding(horizontal = 24.dp, vertical = 12.dp)
                            ) {
                                Text(
                                    text = if (gamePhase == GamePhase.VICTORY) "PLAY AGAIN" else "TRY AGAIN",
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = appColors.backgroundDark
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // === Instructions ===
            Text(
                text = "DRAG/A-D TO MOVE | TAP/SPACE FOR SHIELD",
                style = MaterialTheme.typography.bodySmall,
                color = appColors.textSecondary,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Pause and Exit Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The button acts only during PLAYING. Its label reads RESUME whenever isPaused is
                // set, so it matches the P and Escape keys.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(appColors.dataBar)
                        .border(1.dp, appColors.gridBorder, RoundedCornerShape(8.dp))
                        .clickable { if (gamePhase == GamePhase.PLAYING) isPaused = !isPaused }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (isPaused) "RESUME" else "PAUSE",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Medium,
                        color = appColors.textSecondary
                    )
                }
                // Exit calls onBack directly in any phase; leaving mid-game saves no score.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(appColors.dataBar)
                        .border(1.dp, appColors.gridBorder, RoundedCornerShape(8.dp))
                        .clickable(onClick = onBack)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "EXIT",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Medium,
                        color = appColors.textSecondary
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
        }

        // === Pause Menu ===
        if (isPaused && gamePhase == GamePhase.PLAYING) {
            // The menu is shown only while paused during PLAYING. Restart goes through resetGame,
            // which also clears isPaused so the menu closes.
            CommonMiniGamePauseMenu(
                gameName = "Upper Atmosphere",
                onResume = { isPaused = false },
                onRestart = {
                    resetGame(
                        meteors, gamePhaseState, countdownValueState, timeRemainingState,
                        shieldChargesState, shieldUsedCountState, scoreState, isNewHighScoreState,
                        playerXState, meteorIdCounterState, isPausedState
                    )
                },
                onExit = onBack,
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                onToggleMute = {
                    audioPlayer?.let {
                        // The local flag is read back from the player after setting it, so the
                        // toggle shows the player's actual state.
                        it.setMusicEnabled(!isMusicEnabled)
                        isMusicEnabled = it.isMusicEnabled()
                    }
                },
                onVolumeChange = { newVolume ->
                    audioPlayer?.let {
                        // The new volume is stored locally only when a player exists; with no
                        // player the slider value is not kept.
                        it.setMusicVolume(newVolume)
                        musicVolume = newVolume
                    }
                }
            )
        }
    }
}

// Spends a shield charge, only while playing and when no shield is already up.
internal fun activateShield(
    audioPlayer: AudioPlayer?,
    shieldCharges: MutableIntState,
    isShieldActive: MutableState<Boolean>,
    gamePhase: MutableState<GamePhase>,
    shieldUsedCount: MutableIntState
) {
    // This guard is the only gate for tap and spacebar activation. It allows one activation per
    // shield window, and it refuses during countdown, on the end screens and with no charges left.
    if (shieldCharges.intValue > 0 && !isShieldActive.value && gamePhase.value == GamePhase.PLAYING) {
        shieldCharges.intValue -= 1
        // Manual activations and the automatic spend in the collision loop both raise this count.
        // The victory score and the perfect-run check read it.
        shieldUsedCount.intValue += 1 // Track usage.
        isShieldActive.value = true
        audioPlayer?.playSound(SoundEffect.GAME_CLICK)
    }
}

/**
 * Puts every per-run value back to its starting state. isShieldActive is not among its inputs; the
 * shield timer effect turns it off, and highScore is left as it is.
 */
internal fun resetGame(
    meteors: SnapshotStateList<Meteor>,
    gamePhase: MutableState<GamePhase>,
    countdownValue: MutableIntState,
    timeRemaining: MutableIntState,
    shieldCharges: MutableIntState,
    shieldUsedCount: MutableIntState,
    score: MutableIntState,
    isNewHighScore: MutableState<Boolean>,
    playerX: MutableFloatState,
    meteorIdCounter: MutableIntState,
    isPaused: MutableState<Boolean>
) {
    // Setting COUNTDOWN cancels any running PLAYING effects and relaunches the countdown.
    gamePhase.value = GamePhase.COUNTDOWN
    countdownValue.intValue = 3
    // The clock returns to the full GAME_DURATION_SECONDS, which also resets the spawn ramp
    // because timeProgress is derived from it.
    timeRemaining.intValue = GAME_DURATION_SECONDS
    shieldCharges.intValue = INITIAL_SHIELD_CHARGES
    shieldUsedCount.intValue = 0 // Reset usage.
    score.intValue = 0
    isNewHighScore.value = false
    playerX.floatValue = 0.5f
    // Clearing the list removes all meteors, both from the drawing and from the collision loop.
    meteors.clear()
    meteorIdCounter.intValue = 0
    // Clearing the pause flag keeps the new run's loops from idling and closes the pause menu if
    // it was open.
    isPaused.value = false
}
