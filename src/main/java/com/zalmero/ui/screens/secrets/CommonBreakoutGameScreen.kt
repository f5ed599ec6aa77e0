/*
 * Runs a brick-breaker mini game in Compose, with a paddle moved by drag or keys, a ball, and a
 * 5-by-7 grid of blocks, all placed in pixels inside a measured playing field. All game state
 * lives in remembered snapshot values. One LaunchedEffect measures the field and seeds the first
 * round once, another moves the paddle while a direction key is held, and a third steps the ball
 * every 16 ms and handles walls, paddle, blocks, lost lives and the end of the game. That third
 * loop runs only while the field is initialized and the ball is in flight, with the game neither
 * paused nor over, so flipping any of those flags cancels or restarts it. Drawing reads the same
 * state, so each tick redraws the blocks, paddle, ball and optional trail; scores go to the
 * optional SecretsManager and music settings to the optional AudioPlayer through the shared pause
 * menu.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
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
import com.zalmero.data.SecretsManager
import com.zalmero.model.WeatherType
import com.zalmero.ui.components.CommonMiniGamePauseMenu
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.emojiFont

import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Sizes are in pixels and speeds in pixels per 16 ms tick; the composables convert sizes to dp
 * only when laying out boxes.
 */
private const val BALL_SIZE = 16f
private const val BALL_SPEED = 6f
private const val BLOCK_COLS = 7
/**
 * Block height is fixed, while block width is derived from the measured field width.
 */
private const val BLOCK_HEIGHT = 72f
private const val BLOCK_PADDING = 4f
private const val BLOCK_ROWS = 5
/**
 * Cap on the factor that every block hit multiplies into the ball speed.
 */
private const val MAX_SPEED_MULTIPLIER = 2.5f
private const val PADDLE_HEIGHT = 15f
private const val PADDLE_WIDTH = 100f
private const val SPEED_INCREASE_PER_HIT = 1.02f
/**
 * Number of recent ball positions kept for the themed trail.
 */
private const val TRAIL_LENGTH = 24

/**
 * Keeps the game state as remembered snapshot values, so it survives recomposition but is dropped
 * when this screen leaves composition. onScoreEvent fires once per destroyed block. Without an
 * audioPlayer the mute and volume callbacks change nothing, and without a secretsManager scores
 * are neither loaded nor saved.
 */
@Composable
fun CommonBreakoutGameScreen(
    onBack: () -> Unit,
    audioPlayer: AudioPlayer? = null,
    secretsManager: SecretsManager? = null,
    onScoreEvent: () -> Unit = {}
) {
    // Theme-aware colors using LocalAppColors
    val appColors = LocalAppColors.current

    // Game state
    var score by remember { mutableIntStateOf(0) }
    // Three lives per game; the loop ends the game when this reaches 0, and both restart paths set
    // it back to 3.
    var lives by remember { mutableIntStateOf(3) }
    var isGameOver by remember { mutableStateOf(false) }
    var isVictory by remember { mutableStateOf(false) }
    var isPaused by remember { mutableStateOf(false) }
    // Starts true so the first round waits on the paddle; resetBall sets it true again after each
    // lost life, and a tap, a click or Space clears it to start the game loop.
    var isWaitingToLaunch by remember { mutableStateOf(true) }

    // Null when no SecretsManager is passed, which also hides the BEST column; endGame treats null
    // as beaten by any score, including 0.
    var highScore by remember { mutableStateOf(secretsManager?.getSecretGameHighScore("breakout")) }
    // Set only by endGame when the score beats the best, and cleared by both restart paths; it
    // shows the NEW HIGH SCORE banner.
    var isNewHighScore by remember { mutableStateOf(false) }

    // Music state
    var isMusicEnabled by remember { mutableStateOf(audioPlayer?.isMusicEnabled() ?: true) }
    // Read from the player once; with no player the pause menu shows music enabled at half volume.
    var musicVolume by remember { mutableStateOf(audioPlayer?.getMusicVolume() ?: 0.5f) }
    // Focus is requested on first composition so the outer Box gets arrow, A/D, Space, P and
    // Escape events without a tap first.
    val focusRequester = remember { FocusRequester() }

    // Key press state for continuous movement
    var movingLeft by remember { mutableStateOf(false) }
    // Held-key flags, set on KeyDown and cleared on KeyUp by onKeyEvent and polled by the movement
    // effect.
    var movingRight by remember { mutableStateOf(false) }

    // Ball position and velocity
    var ballX by remember { mutableFloatStateOf(0f) }
    var ballY by remember { mutableFloatStateOf(0f) }
    // resetBall replaces these during setup, so the initial values only stand until the field is
    // first measured.
    var ballVelocityX by remember { mutableFloatStateOf(4.2f) }
    var ballVelocityY by remember { mutableFloatStateOf(-6f) }

    // Paddle position
    var paddleX by remember { mutableFloatStateOf(0f) }
    // Stays 0 until the first measurement, which keeps the key movement loop from running before
    // then.
    var gameWidth by remember { mutableFloatStateOf(0f) }
    var gameHeight by remember { mutableFloatStateOf(0f) }
    // Guards one-time setup so a later resize does not rebuild the blocks or reset the ball; it
    // also gates the game loop and all drawing of the field contents.
    var initialized by remember { mutableStateOf(false) }

    // Block dimensions
    var blockWidth by remember { mutableFloatStateOf(0f) }

    // True for any of the six named themes; it switches on trail recording, the glows behind the
    // ball and life icons, and the offscreen emoji layers, while the default theme gets plain
    // backgrounds instead.
    val hasNonDefaultTheme = appColors.isPurpleTheme || appColors.isZombieTheme ||
            appColors.isCodeFallTheme || appColors.isInvertedTheme || appColors.isWinterTheme || appColors.isCodeRedTheme

    // Ball visual trail effect
    val ballTrail = remember { mutableStateListOf<BreakoutTrailPosition>() }

    // Progressive difficulty: ball speed multiplier
    var speedMultiplier by remember { mutableFloatStateOf(1f) }

    // The 35 blocks in row-major order as built by initBlocks, so the block at row r and column c
    // sits at index r * 7 + c.
    val blocks = remember { mutableStateListOf<Block>() }

    // Used to turn the pixel constants into dp sizes and the field's dp bounds into pixels.
    val density = LocalDensity.current

    // Rebuilds the grid in row-major order, so row 0 fills indexes 0..6, row 1 fills 7..13, and so
    // on up to 35 blocks.
    fun initBlocks() {
        blocks.clear()
        for (row in 0 until BLOCK_ROWS) {
            for (col in 0 until BLOCK_COLS) {
                // row % entries.size cycles through WeatherType when it has fewer entries than the
                // 5 rows; block colours come from rowColors, not from this type.
                blocks.add(Block(row, col, WeatherType.entries[row % WeatherType.entries.size]))
            }
        }
    }

    // Puts the ball back on the paddle and waits for the next launch
    fun resetBall() {
        // Cleared first so the trail does not draw a streak from where the ball was lost back to
        // the paddle.
        ballTrail.clear()
        ballX = paddleX
        // The centre sits one full BALL_SIZE above the paddle top at gameHeight - 45: with
        // gameHeight 1200 the paddle top is 1155 and the ball centre 1139, leaving an 8-pixel gap
        // under the ball.
        ballY = gameHeight - PADDLE_HEIGHT - 30f - BALL_SIZE
        // The launch goes up and to the right, 4.2 pixels per tick sideways and 6 upward.
        ballVelocityX = BALL_SPEED * 0.7f
        ballVelocityY = -BALL_SPEED
        isWaitingToLaunch = true
        // Each lost life drops the ball back to base speed.
        speedMultiplier = 1f
    }

    // The Unit key makes this run once each time the screen enters composition.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Continuous paddle movement handling
    LaunchedEffect(movingLeft, movingRight, isGameOver, isPaused, gameWidth) {
        // 8 pixels per 16 ms tick, about 500 pixels per second while a key is held.
        val paddleSpeed = 8f
        // Any change to the keys, pause, game-over or width cancels this coroutine and starts a
        // fresh one, so the condition is rechecked with new values; releasing both keys ends the
        // loop.
        while ((movingLeft || movingRight) && !isGameOver && !isPaused && gameWidth > 0) {
            if (movingLeft) paddleX = (paddleX - paddleSpeed).coerceIn(50f, gameWidth - 50f)
            // Holding both directions applies both steps, so the paddle stays put unless the first
            // step was clamped at an edge.
            if (movingRight) paddleX = (paddleX + paddleSpeed).coerceIn(50f, gameWidth - 50f)
            // While waiting to launch, the ball rides on the paddle centre.
            if (isWaitingToLaunch) ballX = paddleX
            delay(16)
        }
    }

    // The outer Box takes focus and handles keys; returning true consumes a handled key, and false
    // lets any other key pass on.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(appColors.backgroundDark, appColors.backgroundMedium)
                )
            )
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                when (keyEvent.key) {
                    // Both KeyDown and KeyUp land here; the flag is true only on KeyDown, so
                    // releasing the key stops the paddle.
                    Key.DirectionLeft, Key.A -> {
                        movingLeft = keyEvent.type == KeyEventType.KeyDown
                        true
                    }
                    Key.DirectionRight, Key.D -> {
                        movingRight = keyEvent.type == KeyEventType.KeyDown
                        true
                    }
                    // Space launches when the ball is waiting and the game is running, and
                    // otherwise toggles pause, which also resumes from the pause menu; after game
                    // over it does nothing.
                    Key.Spacebar -> {
                        if (keyEvent.type == KeyEventType.KeyDown) {
                            if (isWaitingToLaunch && !isPaused && !isGameOver) isWaitingToLaunch = false
                            else if (!isGameOver) isPaused = !isPaused
                        }
                        true
                    }
                    // P toggles pause both ways and is ignored after game over.
                    Key.P -> {
                        if (keyEvent.type == KeyEventType.KeyDown && !isGameOver) {
                            isPaused = !isPaused
                        }
                        true
                    }
                    // Escape only pauses and never resumes.
                    Key.Escape -> {
                        if (keyEvent.type == KeyEventType.KeyDown && !isGameOver) {
                            isPaused = true
                        }
                        true
                    }
                    else -> false
                }
            }
    ) {
        // Header, score panel, playing field, hint and buttons stack top to bottom, and the field
        // takes all leftover height through weight(1f).
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(24.dp))
            // Header
            Text(
                "[ CLOUD NINE ]",
                color = appColors.accent.copy(alpha = 0.7f),
                letterSpacing = 4.sp,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "WEATHER BREAKER",
                color = appColors.highlight,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(16.dp))

            // Score panel
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(appColors.dataBar)
                    .border(1.dp, appColors.gridBorder, RoundedCornerShape(8.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("SCORE", color = appColors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Text(score.toString(), color = appColors.highlight, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall)
                }
                // BEST appears only once a stored or new best exists.
                if (highScore != null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("BEST", color = appColors.textSecondary, style = MaterialTheme.typography.labelSmall)
                        Text(highScore.toString(), color = appColors.accent, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium)
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("LIVES", color = appColors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Theme-specific lives icon and color
                        val livesIcon = when {
                            appColors.isCodeRedTheme -> "\ud83d\udd34"
                            appColors.isInvertedTheme -> "\ud83d\udd25"
                            appColors.isPurpleTheme -> "\ud83d\udc9c"
                            appColors.isCodeFallTheme -> "\ud83d\udc9a"
                            appColors.isZombieTheme -> "\ud83d\udc80"
                            appColors.isWinterTheme -> "\u2744\ufe0f"
                            else -> "\u2600\ufe0f"  // Default theme sun
                        }
                        // Purple uses a fixed ARGB colour, winter uses the accent, and every other
                        // case uses the highlight colour.
                        val livesIconColor = when {
                            appColors.isCodeRedTheme -> appColors.highlight
                            appColors.isInvertedTheme -> appColors.highlight
                            appColors.isPurpleTheme -> Color(0xFFDA70D6)
                            appColors.isCodeFallTheme -> appColors.highlight
                            appColors.isZombieTheme -> appColors.highlight
                            appColors.isWinterTheme -> appColors.accent
                            else -> appColors.highlight
                        }

                        // One icon per remaining life, so nothing is drawn at 0 lives.
                        repeat(lives) {
                            // Non-default themes: plain emoji with theme-colored glow (no background circle)
                            // Default theme: emoji with clean background circle
                            val iconModifier = Modifier.size(36.dp)

                            // The glow circles are drawn behind the 36 dp box without clipping, so
                            // the outer ring at 0.65 of the smaller side, about 23.4 dp, reaches
                            // past the box's 18 dp half-size.
                            val backgroundModifier = if (hasNonDefaultTheme) {
                                // Theme glow as background - emoji stays clean on top
                                Modifier.drawBehind {
                                    // 0.55 × 36 dp gives about 19.8 dp, slightly wider than the
                                    // box's half-size.
                                    val glowRadius = size.minDimension * 0.55f
                                    drawCircle(
                                        color = livesIconColor,
                                        radius = glowRadius,
                                        center = Offset(size.width / 2f, size.height / 2f)
                                    )
                                    // Outer glow ring
                                    drawCircle(
                                        color = livesIconColor.copy(alpha = 0.6f),
                                        radius = size.minDimension * 0.65f,
                                        center = Offset(size.width / 2f, size.height / 2f)
                                    )
                                }
                            } else {
                                // Default theme - clean solid background
                                Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(
                                        Brush.verticalGradient(
                                            listOf(appColors.gridCell, appColors.backgroundDark)
                                        )
                                    )
                                    .border(1.dp, appColors.gridBorder, RoundedCornerShape(8.dp))
                            }

                            Box(
                                modifier = iconModifier.then(backgroundModifier),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    livesIcon,
                                    modifier = if (hasNonDefaultTheme) {
                                        // For themed runs the emoji is drawn into its own
                                        // offscreen layer, then composited over the glow as one
                                        // image.
                                        Modifier
                                            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                                            .drawWithContent { drawContent() }
                                    } else {
                                        Modifier
                                    },
                                    fontSize = 20.sp,
                                    fontFamily = emojiFont
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Playing field
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(appColors.gridCell.copy(alpha = 0.15f))
                    .border(2.dp, appColors.accent, RoundedCornerShape(8.dp))
                    .pointerInput(isGameOver, isPaused) {
                        // This block restarts when game-over or pause changes, so drag handling is
                        // installed only while play is possible; drags work both in flight and
                        // while waiting.
                        if (!isGameOver && !isPaused) {
                            detectHorizontalDragGestures { change, dragAmount ->
                                change.consume()
                                // dragAmount is in pixels, so the paddle follows the finger one to
                                // one, with the same clamp as key movement.
                                paddleX = (paddleX + dragAmount).coerceIn(50f, gameWidth - 50f)
                                if (isWaitingToLaunch) ballX = paddleX
                            }
                        }
                    }
                    .clickable(enabled = isWaitingToLaunch && !isPaused && !isGameOver) {
                        // The clickable is enabled only while waiting, so taps during play, pause
                        // or game over do nothing.
                        isWaitingToLaunch = false
                    }
            ) {
                // Measure the field and set up the first round
                LaunchedEffect(maxWidth, maxHeight) {
                    // Converted to pixels so the field size shares units with the ball, paddle and
                    // block constants.
                    with(density) {
                        gameWidth = maxWidth.toPx()
                        gameHeight = maxHeight.toPx()
                    }
                    // Seven columns share the width with eight 4-pixel gaps: a 1000-pixel field
                    // gives (1000 - 32) / 7 ≈ 138.3 pixels per block. This is recomputed on every
                    // resize.
                    blockWidth = (gameWidth - BLOCK_PADDING * (BLOCK_COLS + 1)) / BLOCK_COLS
                    // Setup runs once: centre the paddle, build the blocks and reset the ball.
                    if (!initialized) {
                        paddleX = gameWidth / 2
                        initBlocks()
                        // resetBall must come after the paddleX and gameHeight assignments, since
                        // it copies both into the ball position.
                        resetBall()
                        // Setting initialized last changes a key of the game-loop effect, but that
                        // loop still returns early because resetBall left the ball waiting.
                        initialized = true
                    }
                }

                // Game loop
                LaunchedEffect(isGameOver, isPaused, isWaitingToLaunch, initialized) {
                    // Any key change cancels the running loop at its next delay and reruns this
                    // block, so the loop body runs only while the ball is in flight in unpaused,
                    // unfinished play.
                    if (!initialized || isWaitingToLaunch || isGameOver || isPaused) return@LaunchedEffect
                    val radius = BALL_SIZE / 2

                    // Marks the game over and records a new best; the loop keeps going until the
                    // next delay, where the isGameOver change cancels it.
                    fun endGame() {
                        isGameOver = true
                        val best = highScore
                        // A null best counts as beaten, so the first finished game always saves,
                        // even with a score of 0.
                        if (best == null || score > best) {
                            highScore = score
                            isNewHighScore = true
                            secretsManager?.saveSecretGameScore("breakout", score)
                        }
                    }

                    while (true) {
                        // Velocity is in pixels per tick, scaled by speedMultiplier; at 1.5 a
                        // vertical speed of 6 becomes a 9-pixel step.
                        ballX += ballVelocityX * speedMultiplier
                        ballY += ballVelocityY * speedMultiplier

                        // Trail points are recorded only for themed play, and the list keeps the
                        // newest 24 by dropping the oldest from the front.
                        if (hasNonDefaultTheme) {
                            ballTrail.add(BreakoutTrailPosition(ballX, ballY))
                            if (ballTrail.size > TRAIL_LENGTH) ballTrail.removeAt(0)
                        }

                        // Side and top walls
                        if (ballX - radius <= 0f || ballX + radius >= gameWidth) {
                            // The ball is flipped, then its centre is clamped back inside, so it
                            // is not still past the wall on the next tick and flipped back again.
                            ballVelocityX = -ballVelocityX
                            ballX = ballX.coerceIn(radius, gameWidth - radius)
                        }
                        if (ballY - radius <= 0f) {
                            // abs rather than a plain flip makes the ball head down even if it was
                            // already moving down when the check fired.
                            ballVelocityY = abs(ballVelocityY)
                            ballY = radius
                        }

                        // Paddle bounce, angled by where the ball hits
                        val paddleTop = gameHeight - PADDLE_HEIGHT - 30f
                        // Only a descending ball bounces, and only when its bottom edge lies
                        // within the paddle's 15-pixel band and its centre is within 58 pixels
                        // (half the paddle plus the radius) of the paddle centre.
                        if (ballVelocityY > 0 && ballY + radius >= paddleTop &&
                            ballY + radius <= paddleTop + PADDLE_HEIGHT &&
                            abs(ballX - paddleX) <= PADDLE_WIDTH / 2 + radius
                        ) {
                            // hitOffset runs from about -1.16 to 1.16: a ball 25 pixels right of
                            // centre gives 0.5 and a sideways speed of 3, while a centre hit gives
                            // 0 and goes straight up. The vertical speed keeps its magnitude.
                            val hitOffset = (ballX - paddleX) / (PADDLE_WIDTH / 2)
                            ballVelocityX = BALL_SPEED * hitOffset
                            ballVelocityY = -abs(ballVelocityY)
                            // The ball is moved above the paddle so it does not re-enter the band
                            // on the next tick.
                            ballY = paddleTop - radius
                        }

                        // Block collisions
                        val hitIndex = blocks.indexOfFirst { block ->
                            if (block.isDestroyed) {
                                false
                            } else {
                                // These are the same layout formulas the drawing code uses: with
                                // blockWidth 138.3, column 2 starts at x = 2 × 142.3 + 4 ≈ 288.6,
                                // and row 3 starts at y = 3 × 76 + 20 = 248.
                                val left = block.col * (blockWidth + BLOCK_PADDING) + BLOCK_PADDING
                                val top = block.row * (BLOCK_HEIGHT + BLOCK_PADDING) + 20f
                                // Checks whether the ball's bounding square overlaps the block;
                                // only the first overlapping block in list order counts per tick.
                                ballX + radius >= left && ballX - radius <= left + blockWidth &&
                                        ballY + radius >= top && ballY - radius <= top + BLOCK_HEIGHT
                            }
                        }
                        if (hitIndex >= 0) {
                            // Assigning a copy through the index records a write in the
                            // SnapshotStateList, which redraws the grid without that block.
                            blocks[hitIndex] = blocks[hitIndex].copy(isDestroyed = true)
                            // The vertical direction flips for any block hit, side hits included.
                            ballVelocityY = -ballVelocityY
                            // 10 points per block, so clearing all 35 scores 350.
                            score += 10
                            onScoreEvent()
                            // Each block hit multiplies speed by 1.02 up to the cap; ten hits give
                            // 1.02^10 ≈ 1.22.
                            speedMultiplier = (speedMultiplier * SPEED_INCREASE_PER_HIT)
                                .coerceAtMost(MAX_SPEED_MULTIPLIER)
                            // After each hit the whole list is scanned; on victory endGame runs
                            // before the unlock, so the score is saved first.
                            if (blocks.all { it.isDestroyed }) {
                                isVictory = true
                                endGame()
                                secretsManager?.unlockThirdLayer("breakout_theme")
                            }
                        }

                        // Ball lost below the paddle
                        if (!isGameOver && ballY - radius > gameHeight) {
                            lives -= 1
                            // On the last life the game ends; otherwise resetBall sets
                            // isWaitingToLaunch, which cancels this loop at the coming delay.
                            if (lives <= 0) endGame() else resetBall()
                        }

                        // About 60 ticks per second; this delay is also where cancellation takes
                        // effect.
                        delay(16)
                    }
                }

                // One linear 3.5-second cycle from 0 to 1 that restarts, shared by every block.
                val shimmerTransition = rememberInfiniteTransition(label = "blockShimmer")
                val shimmerPhase by shimmerTransition.animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(3500, easing = LinearEasing),
                        repeatMode = RepeatMode.Restart
                    ),
                    label = "shimmerPhase"
                )
                // Colour is chosen by row index; five rows and five colours give each row its own.
                val rowColors = listOf(
                    appColors.highlight,
                    appColors.accent,
                    appColors.accentLight,
                    appColors.highlight.copy(alpha = 0.8f),
                    appColors.accentDark
                )

                // Nothing is drawn before setup, while blocks are still empty and gameWidth is 0.
                if (initialized) {
                    val blockStartY = 20f
                    blocks.forEach { block ->
                        if (!block.isDestroyed) {
                            val blockLeft = block.col * (blockWidth + BLOCK_PADDING) + BLOCK_PADDING
                            val blockTop = block.row * (BLOCK_HEIGHT + BLOCK_PADDING) + blockStartY
                            // Each block is shifted by 0.1 per row plus column, so the shimmer
                            // sweeps diagonally; row 1, column 2 at global phase 0.5 gives (0.3 +
                            // 0.5) % 1 = 0.8.
                            val blockPhase = ((block.row + block.col) * 0.1f + shimmerPhase) % 1f
                            // One full sine turn keeps alpha between 0.4 and 1.0; phase 0.8 gives
                            // sin(1.6π) ≈ -0.95 and alpha ≈ 0.41.
                            val shimmerAlpha = sin(2 * blockPhase * PI).toFloat() * 0.3f + 0.7f
                            val blockColor = rowColors[block.row % rowColors.size]
                            Box(
                                modifier = Modifier
                                    .offset { IntOffset(blockLeft.roundToInt(), blockTop.roundToInt()) }
                                    .size(
                                        with(density) { blockWidth.toDp() },
                                        with(density) { BLOCK_HEIGHT.toDp() }
                                    )
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(
                                        Brush.verticalGradient(
                                            listOf(
                                                blockColor.copy(alpha = shimmerAlpha),
                                                blockColor.copy(alpha = shimmerAlpha * 0.6f)
                                            )
                                        )
                                    )
                                    .border(
                                        2.dp,
                                        appColors.highlight.copy(alpha = shimmerAlpha * 0.5f),
                                        RoundedCornerShape(6.dp)
                                    )
                            )
                        }
                    }

                    // Paddle
                    Box(
                        modifier = Modifier
                            .offset {
                                // The left edge is the centre minus half the 100-pixel width, and
                                // the top matches paddleTop in the game loop.
                                IntOffset(
                                    (paddleX - PADDLE_WIDTH / 2).roundToInt(),
                                    (gameHeight - PADDLE_HEIGHT - 30f).roundToInt()
                                )
                            }
                            .size(
                                with(density) { PADDLE_WIDTH.toDp() },
                                with(density) { PADDLE_HEIGHT.toDp() }
                            )
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                Brush.horizontalGradient(listOf(appColors.accent, appColors.highlight))
                            )
                    )

                    // The trail is always empty for the default theme, since the loop records
                    // points only for themed play.
                    if (hasNonDefaultTheme && ballTrail.isNotEmpty()) {
                        Canvas(Modifier.fillMaxSize()) {
                            ballTrail.forEachIndexed { index, position ->
                                val fraction = (index + 1).toFloat() / ballTrail.size
                                // Points run from oldest to newest, so (index + 1) / size grows
                                // toward the ball. With 24 points the oldest draws at radius 8/24
                                // ≈ 0.33 and alpha ≈ 0.02, and the newest at radius 8 and alpha
                                // 0.5.
                                drawCircle(
                                    color = appColors.highlight.copy(alpha = fraction * 0.5f),
                                    radius = BALL_SIZE / 2 * fraction,
                                    center = Offset(position.x, position.y)
                                )
                            }
                        }
                    }

                    // Ball
                    val ballGlowColor = appColors.highlight
                    Box(
                        modifier = Modifier
                            .offset {
                                // Shifted by the radius so the 16-pixel box is centred on ballX
                                // and ballY.
                                IntOffset(
                                    (ballX - BALL_SIZE / 2).roundToInt(),
                                    (ballY - BALL_SIZE / 2).roundToInt()
                                )
                            }
                            .size(with(density) { BALL_SIZE.toDp() })
                            .then(
                                if (hasNonDefaultTheme) {
                                    // The outer glow radius of 0.8 × 16 = 12.8 pixels reaches past
                                    // the box, since drawBehind does not clip here.
                                    Modifier.drawBehind {
                                        drawCircle(
                                            color = ballGlowColor.copy(alpha = 0.4f),
                                            radius = size.minDimension * 0.8f
                                        )
                                        drawCircle(
                                            color = ballGlowColor,
                                            radius = size.minDimension / 2f
                                        )
                                    }
                                } else {
                                    Modifier
                                        .clip(CircleShape)
                                        .background(appColors.textPrimary)
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Themed runs draw the emoji in its own offscreen layer, as the life icons
                        // do.
                        Text(
                            "\u26a1",
                            modifier = if (hasNonDefaultTheme) {
                                Modifier
                                    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                                    .drawWithContent { drawContent() }
                            } else {
                                Modifier
                            },
                            fontSize = 10.sp,
                            fontFamily = emojiFont
                        )
                    }
                }

                // The prompt shows under the same condition that enables the field's launch click.
                if (isWaitingToLaunch && !isPaused && !isGameOver) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Transparent),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "TAP TO LAUNCH",
                            color = appColors.highlight.copy(alpha = 0.8f),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }

                // Covers the field at 90 % opacity with the result and a restart button.
                if (isGameOver) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(appColors.backgroundDark.copy(alpha = 0.9f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            if (isNewHighScore) {
                                Text(
                                    "\u2b50 NEW HIGH SCORE! \u2b50",
                                    color = appColors.highlight,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(Modifier.height(8.dp))
                            }
                            // Victory and loss share this overlay and differ only in text and
                            // colour.
                            Text(
                                if (isVictory) "CLEAR SKIES!" else "FORECAST FAILED",
                                color = if (isVictory) appColors.highlight else appColors.accentLight,
                                fontWeight = FontWeight.Black,
                                style = MaterialTheme.typography.headlineSmall
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "SCORE: $score",
                                color = appColors.accent,
                                style = MaterialTheme.typography.titleLarge
                            )
                            Spacer(Modifier.height(16.dp))
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(appColors.accent)
                                    .clickable {
                                        // Restart order matters: initBlocks and paddleX come
                                        // before resetBall, which copies paddleX. isGameOver is
                                        // cleared while resetBall leaves the ball waiting, so the
                                        // loop stays idle until the next launch.
                                        score = 0
                                        lives = 3
                                        isVictory = false
                                        isGameOver = false
                                        isNewHighScore = false
                                        initBlocks()
                                        paddleX = gameWidth / 2
                                        resetBall()
                                    }
                                    .padding(horizontal = 24.dp, vertical = 12.dp)
                            ) {
                                Text(
                                    "NEW FORECAST",
                                    color = appColors.backgroundDark,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleSmall
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Instructions
            Text(
                "DRAG/ARROW KEYS TO MOVE \u2022 TAP/SPACE TO LAUNCH",
                color = appColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(16.dp))

            // Pause and exit buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Toggles the same pause flag the keys use, except after game over.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(appColors.dataBar)
                        .border(1.dp, appColors.gridBorder, RoundedCornerShape(8.dp))
                        .clickable { if (!isGameOver) isPaused = !isPaused }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (isPaused) "RESUME" else "PAUSE",
                        color = appColors.textSecondary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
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
                        "EXIT",
                        color = appColors.textSecondary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Overlays - use shared pause menu
        if (isPaused && !isGameOver) {
            // Shown only while paused and still playing; onRestart repeats the game-over restart
            // and also clears isPaused.
            CommonMiniGamePauseMenu(
                gameName = "Weather Breaker",
                onResume = { isPaused = false },
                onRestart = {
                    score = 0
                    lives = 3
                    isVictory = false
                    isGameOver = false
                    isNewHighScore = false
                    initBlocks()
                    paddleX = gameWidth / 2
                    resetBall()
                    isPaused = false
                },
                onExit = onBack,
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                onToggleMute = {
                    audioPlayer?.let {
                        // The flag is read back from the player after being set, so the menu shows
                        // the value the player holds.
                        it.setMusicEnabled(!isMusicEnabled)
                        isMusicEnabled = it.isMusicEnabled()
                    }
                },
                onVolumeChange = { newVolume ->
                    audioPlayer?.let {
                        // Volume is mirrored locally with the requested value rather than read
                        // back from the player.
                        it.setMusicVolume(newVolume)
                        musicVolume = newVolume
                    }
                }
            )
        }
    }
}

// Data classes
internal data class BreakoutTrailPosition(val x: Float, val y: Float)

// Fills the grid with 5 rows of 7 blocks, cycling the weather type per row
internal fun initBlocks(blocks: SnapshotStateList<Block>) {
    /**
     * The list is cleared first, so repeated calls rebuild the grid instead of appending to it.
     */
    blocks.clear()
    for (row in 0 until BLOCK_ROWS) {
        // The weather type is picked once per row and shared by that row's seven blocks.
        val weatherType = WeatherType.entries[row % WeatherType.entries.size]
        for (col in 0 until BLOCK_COLS) {
            blocks.add(Block(row, col, weatherType))
        }
    }
}

/**
 * Writes through the passed state holders, so every change lands in the caller's remembered
 * states. The horizontal launch direction is random, at 4.2 pixels per tick either way.
 */
internal fun resetBall(
    ballTrail: SnapshotStateList<BreakoutTrailPosition>,
    paddleXState: MutableFloatState,
    ballXState: MutableFloatState,
    gameHeightState: MutableFloatState,
    ballYState: MutableFloatState,
    ballVelocityXState: MutableFloatState,
    ballVelocityYState: MutableFloatState,
    isWaitingToLaunchState: MutableState<Boolean>,
    speedMultiplierState: MutableFloatState
) {
    // Property delegation reads paddleX and gameHeight and writes the other values back into their
    // holders.
    val paddleX by paddleXState
    var ballX by ballXState
    val gameHeight by gameHeightState
    var ballY by ballYState
    var ballVelocityX by ballVelocityXState
    var ballVelocityY by ballVelocityYState
    var isWaitingToLaunch by isWaitingToLaunchState
    var speedMultiplier by speedMultiplierState

    // The ball centre goes to paddleX and gameHeight - 53: with gameHeight 1200 that is 1147, so
    // the 8-pixel radius puts the bottom edge exactly on the paddle top at 1155.
    ballX = paddleX
    // Rest the ball just above the paddle
    ballY = gameHeight - PADDLE_HEIGHT - 30 - 8.0f
    // Launch at an angle toward top-right/top-left
    ballVelocityX = (if (kotlin.random.Random.nextBoolean()) 1 else -1) * 4.2f
    ballVelocityY = -BALL_SPEED
    isWaitingToLaunch = true
    // Trail and speed are reset along with the position, so each new ball starts without a trail
    // and at base speed.
    ballTrail.clear()
    speedMultiplier = 1.0f
}
