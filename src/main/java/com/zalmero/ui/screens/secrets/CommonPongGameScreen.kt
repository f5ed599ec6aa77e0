/*
 * Runs a single-screen Pong match between a player paddle on the left and a computer paddle on the
 * right, first to five points, and records player wins through the optional secrets manager. All
 * game state is remembered Compose state inside one composable, driven by coroutines started with
 * LaunchedEffect. One coroutine measures the play area and centers everything, one steps the ball,
 * computer paddle, collisions and scoring every 16 ms, and one moves the player paddle while a
 * direction key is held. Drags and key events write the paddle and pause state that these loops
 * read, and the drawing code only reads state. Play waits for the size effect to set the
 * initialized flag, and pausing or ending the match stops the loops until those flags change
 * again.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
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
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.zalmero.audio.AudioPlayer
import com.zalmero.data.SecretsManager
import com.zalmero.ui.components.CommonMiniGamePauseMenu
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.emojiFont
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * One trail sample in play-area pixels; every sample is added with alpha 1, so the fading on
 * screen comes from the sample's index in the list, not from this field.
 */
internal data class PongTrailPosition(val x: Float, val y: Float, val alpha: Float = 1f)

/**
 * All sizes and speeds here are in pixels, and speeds are per 16 ms tick of the loops below; they
 * are converted to dp only when the paddles and ball are sized for layout.
 */
private const val PADDLE_HEIGHT = 80f
private const val PADDLE_WIDTH = 15f
private const val BALL_SIZE = 20f
/**
 * Horizontal ball speed, the bound on the random vertical speed, and also the per-tick step of
 * key-driven paddle movement; 8 px per 16 ms tick is about 500 px per second.
 */
private const val BALL_SPEED = 8f
/**
 * Half the ball's largest vertical speed, so a ball moving steeply up or down can outrun the
 * computer paddle.
 */
private const val AI_SPEED = 4f
/**
 * Cap on stored trail samples and the divisor for their fade, so the oldest kept sample (index 23)
 * draws at 1/24 of the newest sample's alpha.
 */
private const val TRAIL_LENGTH = 24

/**
 * Wind Pong - Classic Pong game themed as Tornado Alley Wind Pong.
 */
@Composable
fun CommonPongGameScreen(
    onBack: () -> Unit,
    secretsManager: SecretsManager? = null,
    audioPlayer: AudioPlayer? = null,
    onScoreEvent: () -> Unit = {}
) {
    val colors = LocalAppColors.current
    var playerScore by remember { mutableIntStateOf(0) }
    var aiScore by remember { mutableIntStateOf(0) }
    var isGameOver by remember { mutableStateOf(false) }
    var isPaused by remember { mutableStateOf(false) }
    var winner by remember { mutableStateOf("") }
    // Running win count, loaded from the stored "pong" high score (0 with no manager) and written
    // back under the same key after each player win, so that slot holds wins rather than points.
    var totalWins by remember { mutableStateOf(secretsManager?.getSecretGameHighScore("pong") ?: 0) }
    // Set to true on every player win; the rematch and restart paths leave it unchanged.
    var isNewHighScore by remember { mutableStateOf(false) }
    
    // Music settings
    var isMusicEnabled by remember { mutableStateOf(audioPlayer?.isMusicEnabled() ?: true) }
    // The fallbacks (music on, half volume) apply when no audio player is given; the pause menu
    // then shows these values, but its callbacks change nothing.
    var musicVolume by remember { mutableStateOf(audioPlayer?.getMusicVolume() ?: 0.5f) }
    
    // Shared by the root Box modifier and the entry effect below.
    val focusRequester = remember { FocusRequester() }
    
    // Key state for continuous movement
    var isMovingUp by remember { mutableStateOf(false) }
    var isMovingDown by remember { mutableStateOf(false) }
    
    // Request focus and start music on entry, stop on exit
    LaunchedEffect(Unit) {
        // Without focus the root Box receives no key events, so keyboard play depends on this
        // request.
        focusRequester.requestFocus()
    }
    
    // Keyed on Unit, so the mini-game track starts once when the screen enters composition, and
    // normal music resumes only when it leaves, not on pause or game over.
    DisposableEffect(Unit) {
        audioPlayer?.playMiniGameTrack("pong_track_select")
        onDispose {
            audioPlayer?.resumeNormalMusic()
        }
    }
    
    // Positions
    var ballX by remember { mutableFloatStateOf(0f) }
    var ballY by remember { mutableFloatStateOf(0f) }
    // The first serve always goes right toward the computer paddle; later serves after a point
    // pick a side at random.
    var ballVelX by remember { mutableFloatStateOf(BALL_SPEED) }
    // Vertical speed is uniform in [-8, 8): for example, a random 0.75 gives (0.75 - 0.5) * 8 * 2
    // = 4 px per tick downward.
    var ballVelY by remember { mutableFloatStateOf((Random.nextFloat() - 0.5f) * BALL_SPEED * 2) }
    var playerPaddleY by remember { mutableFloatStateOf(0f) }
    var aiPaddleY by remember { mutableFloatStateOf(0f) }
    
    // Screen dimensions
    var gameWidth by remember { mutableFloatStateOf(0f) }
    var gameHeight by remember { mutableFloatStateOf(0f) }
    // Stays false until the size effect has measured the play area; the game loop and all court
    // drawing wait on it, so nothing runs with a zero width or height.
    var initialized by remember { mutableStateOf(false) }
    
    // Check theme
    val isCustomTheme = colors.isPurpleTheme || colors.isZombieTheme || colors.isCodeFallTheme || 
        colors.isInvertedTheme || colors.isWinterTheme || colors.isCodeRedTheme
    
    // Ball trail for non-default themes
    val ballTrail = remember { mutableStateListOf<PongTrailPosition>() }
    
    // Converts between the pixel units of the game state and dp for layout.
    val density = LocalDensity.current
    
    // Continuous movement loop for player paddle
    LaunchedEffect(isMovingUp, isMovingDown, isGameOver, isPaused, gameHeight) {
        // The effect restarts whenever a key flag, game over, pause or height changes, and the
        // loop ends once both keys are up, so no coroutine runs while idle. Holding both keys runs
        // both branches, which cancel out.
        while ((isMovingUp || isMovingDown) && !isGameOver && !isPaused && gameHeight > 0) {
            val moveSpeed = BALL_SPEED
            if (isMovingUp) {
                // Clamping keeps the paddle center at least half a paddle from either edge: with
                // gameHeight 600 the center stays in [40, 560].
                playerPaddleY = (playerPaddleY - moveSpeed).coerceIn(PADDLE_HEIGHT / 2, gameHeight - PADDLE_HEIGHT / 2)
            }
            if (isMovingDown) {
                playerPaddleY = (playerPaddleY + moveSpeed).coerceIn(PADDLE_HEIGHT / 2, gameHeight - PADDLE_HEIGHT / 2)
            }
            // 16 ms matches the game loop tick, so a held key moves the paddle 8 px per tick, as
            // fast as the ball moves horizontally.
            delay(16) // ~60fps
        }
    }
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(colors.backgroundDark, colors.backgroundMedium)
                )
            )
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                when (event.key) {
                    Key.DirectionUp, Key.W -> {
                        // Key down sets the flag and key up clears it, which is what limits the
                        // movement loop to the time the key is held; returning true consumes the
                        // event.
                        isMovingUp = event.type == KeyEventType.KeyDown
                        true
                    }
                    Key.DirectionDown, Key.S -> {
                        isMovingDown = event.type == KeyEventType.KeyDown
                        true
                    }
                    Key.Spacebar, Key.P -> {
                        // Only key down toggles, so one press flips pause once instead of twice on
                        // down and up.
                        if (event.type == KeyEventType.KeyDown) {
                            isPaused = !isPaused
                        }
                        true
                    }
                    Key.Escape -> {
                        // Escape only pauses; it never resumes, and it does nothing once the game
                        // is over.
                        if (event.type == KeyEventType.KeyDown && !isGameOver) {
                            isPaused = true
                        }
                        true
                    }
                    else -> false
                }
            }
    ) {
        // Header
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(24.dp))
            Text(
                text = "[ TORNADO ALLEY ]",
                color = colors.accent.copy(alpha = 0.7f),
                letterSpacing = 4.sp,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "WIND PONG",
                color = colors.highlight,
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
                    .background(colors.dataBar)
                    .border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // The left column is the player's points in the current match, the middle the
                // saved win total, and the right the computer's points.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("YOU", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Text(
                        "$playerScore",
                        color = colors.highlight,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("WINS", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Text(
                        "$totalWins",
                        color = colors.accent,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("WIND", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Text(
                        "$aiScore",
                        color = colors.accentLight,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
            }
            
            Spacer(Modifier.height(16.dp))
            
            // Game area with drag support
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.gridCell.copy(alpha = 0.2f))
                    .border(2.dp, colors.accent, RoundedCornerShape(8.dp))
                    .pointerInput(isGameOver, isPaused) {
                        // The gesture block restarts when the game ends or pause changes;
                        // returning early while either is set means drags do nothing until play
                        // resumes.
                        if (isGameOver || isPaused) return@pointerInput
                        
                        // Each drag event moves the paddle by the finger's vertical delta in
                        // pixels, clamped to the same range as key movement, and consumes the
                        // change so other handlers don't receive it.
                        detectDragGestures { change, dragAmount ->
                            playerPaddleY = (playerPaddleY + dragAmount.y).coerceIn(
                                PADDLE_HEIGHT / 2,
                                gameHeight - PADDLE_HEIGHT / 2
                            )
                            change.consume()
                        }
                    }
            ) {
                // Max constraints of the play area, in dp; the effect below converts them to
                // pixels for all game math.
                val screenWidthDp = maxWidth
                val screenHeightDp = maxHeight
                
                // Initialize on size change
                LaunchedEffect(screenWidthDp, screenHeightDp) {
                    // Runs on first layout and whenever the play area size changes; each run
                    // re-centers the ball and both paddles but keeps the scores and the ball's
                    // current velocity.
                    gameWidth = with(density) { screenWidthDp.toPx() }
                    gameHeight = with(density) { screenHeightDp.toPx() }
                    
                    // Flipping this starts the game loop effect below, which is keyed on it, and
                    // turns on drawing of the court.
                    initialized = true
                    ballX = gameWidth / 2
                    ballY = gameHeight / 2
                    playerPaddleY = gameHeight / 2
                    aiPaddleY = gameHeight / 2
                }
                
                // Game loop: ball movement, AI paddle, collisions and scoring
                LaunchedEffect(isGameOver, isPaused, initialized) {
                    // The keys restart this coroutine when play pauses, resumes, ends or first
                    // becomes possible; this guard and the loop condition stop it as soon as
                    // either flag is set.
                    if (!initialized || isGameOver || isPaused) return@LaunchedEffect
                    while (!isGameOver && !isPaused) {
                        // Each tick moves the ball by its velocity in pixels, so all velocities
                        // are per 16 ms tick.
                        ballX += ballVelX
                        ballY += ballVelY
                        
                        if (isCustomTheme) {
                            // The newest sample goes in at index 0 and the oldest is dropped past
                            // TRAIL_LENGTH, so the index doubles as age when the trail is drawn.
                            ballTrail.add(0, PongTrailPosition(ballX, ballY, 1f))
                            if (ballTrail.size > TRAIL_LENGTH) {
                                ballTrail.removeAt(ballTrail.lastIndex)
                            }
                        }
                        
                        // Bounce off the top and bottom edges
                        if (ballY <= BALL_SIZE / 2 || ballY >= gameHeight - BALL_SIZE / 2) {
                            // Flipping the sign and clamping the center back into [10, gameHeight
                            // - 10] keeps the ball from staying past the edge and flipping again
                            // on the next tick.
                            ballVelY = -ballVelY
                            ballY = ballY.coerceIn(BALL_SIZE / 2, gameHeight - BALL_SIZE / 2)
                        }
                        
                        // AI paddle follows the ball
                        aiPaddleY = when {
                            // The computer paddle steps at most 4 px toward the ball and never
                            // overshoots: at 300 with the ball at 302 it moves to min(304, 302) =
                            // 302. The result is then clamped like the player paddle.
                            aiPaddleY < ballY -> (aiPaddleY + AI_SPEED).coerceAtMost(ballY)
                            aiPaddleY > ballY -> (aiPaddleY - AI_SPEED).coerceAtLeast(ballY)
                            else -> aiPaddleY
                        }.coerceIn(PADDLE_HEIGHT / 2, gameHeight - PADDLE_HEIGHT / 2)
                        
                        // Paddle hits
                        if (ballVelX < 0 && ballX - BALL_SIZE / 2 <= PADDLE_WIDTH &&
                            abs(ballY - playerPaddleY) <= PADDLE_HEIGHT / 2
                        ) {
                            // The player paddle spans x 0 to 15, so a leftward ball bounces once
                            // its left edge reaches x 15 (center at 25 or less) while its center
                            // is within 40 px of the paddle center. Checking that ballVelX is
                            // negative first stops a second flip on the next tick.
                            ballVelX = -ballVelX
                        }
                        if (ballVelX > 0 && ballX + BALL_SIZE / 2 >= gameWidth - PADDLE_WIDTH &&
                            abs(ballY - aiPaddleY) <= PADDLE_HEIGHT / 2
                        ) {
                            // This is the mirror check on the right: a rightward ball bounces once
                            // its right edge reaches gameWidth - 15 within 40 px of the computer
                            // paddle's center.
                            ballVelX = -ballVelX
                        }
                        
                        // Scoring
                        if (ballX < 0 || ballX > gameWidth) {
                            // A ball that missed a paddle scores once its center leaves the play
                            // area: past the right edge is a point for the player, past the left
                            // edge a point for the computer.
                            if (ballX > gameWidth) {
                                playerScore++
                                onScoreEvent()
                            } else {
                                aiScore++
                            }
                            // After any point the ball is served again from the center toward a
                            // random side with a new vertical speed, and the trail is cleared so
                            // samples from the last rally are not drawn with the new one.
                            ballX = gameWidth / 2
                            ballY = gameHeight / 2
                            ballVelX = BALL_SPEED * (if (Random.nextBoolean()) 1 else -1)
                            ballVelY = (Random.nextFloat() - 0.5f) * BALL_SPEED * 2
                            ballTrail.clear()
                            
                            // The match ends at five points for either side; only a player win
                            // adds to the win total and saves it.
                            if (playerScore >= 5) {
                                winner = "YOU"
                                totalWins++
                                isNewHighScore = true
                                // Saved at once, before the game-over overlay shows, so the total
                                // survives leaving the screen; with no secrets manager the count
                                // lives only in this screen's state.
                                secretsManager?.saveSecretGameScore("pong", totalWins)
                                // The track-select unlock comes with the seventh win, once.
                                if (totalWins >= 7 && secretsManager?.isThirdLayerUnlocked("pong_track_select") == false) {
                                    // The == false test is true only when secretsManager is
                                    // non-null, which lets this call skip the safe-call.
                                    secretsManager.unlockThirdLayer("pong_track_select")
                                }
                                // Setting isGameOver ends this loop and, through their effect
                                // keys, also stops the drag handler and the key movement loop.
                                isGameOver = true
                            } else if (aiScore >= 5) {
                                winner = "WIND"
                                isGameOver = true
                            }
                        }
                        // About 60 ticks per second; all speeds above are per tick, so a slower
                        // tick rate would slow the whole game.
                        delay(16)
                    }
                }

                // The court, paddles and ball are drawn only after measuring, since their offsets
                // come from gameWidth and gameHeight.
                if (initialized) {
                    // Center line
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = with(density) { (gameWidth / 2 - 2).toDp() })
                            .width(4.dp)
                            .background(colors.gridBorder.copy(alpha = 0.3f))
                    )
                    
                    // Player paddle
                    Box(
                        modifier = Modifier
                            .offset { IntOffset(0, (playerPaddleY - PADDLE_HEIGHT / 2).toInt()) }
                            .size(with(density) { PADDLE_WIDTH.toDp() }, with(density) { PADDLE_HEIGHT.toDp() })
                            .clip(RoundedCornerShape(4.dp))
                            .background(colors.highlight)
                    )
                    
                    // AI paddle
                    Box(
                        modifier = Modifier
                            .offset {
                                // Offsets are in pixels: the computer paddle's left edge sits
                                // PADDLE_WIDTH px in from the right edge and its top half a paddle
                                // above its center, matching the hit test in the game loop.
                                IntOffset((gameWidth - PADDLE_WIDTH).toInt(), (aiPaddleY - PADDLE_HEIGHT / 2).toInt())
                            }
                            .size(with(density) { PADDLE_WIDTH.toDp() }, with(density) { PADDLE_HEIGHT.toDp() })
                            .clip(RoundedCornerShape(4.dp))
                            .background(colors.accentLight)
                    )
                    
                    // Ball trail for non-default themes
                    if (isCustomTheme && ballTrail.isNotEmpty()) {
                        // Each sample fades and shrinks with its age: index 0 draws at alpha 0.4
                        // and radius 15 px, index 12 at alpha 0.2 and radius 11.25 px.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            ballTrail.forEachIndexed { index, pos ->
                                val trailRatio = index.toFloat() / TRAIL_LENGTH
                                val trailAlpha = pos.alpha * (1f - trailRatio) * 0.4f
                                val trailRadius = 15f * (1f - trailRatio * 0.5f)
                                drawCircle(
                                    color = colors.accent.copy(alpha = trailAlpha),
                                    radius = trailRadius,
                                    center = androidx.compose.ui.geometry.Offset(pos.x, pos.y)
                                )
                            }
                        }
                    }
                    
                    // Ball - tornado emoji
                    val ballGlowColor = colors.iconTornado
                    // The box is offset by half the ball size so its center sits at (ballX,
                    // ballY), the point used by every collision and scoring check.
                    Box(
                        modifier = Modifier
                            .offset { IntOffset((ballX - BALL_SIZE / 2).toInt(), (ballY - BALL_SIZE / 2).toInt()) }
                            .size(with(density) { BALL_SIZE.toDp() })
                            .then(
                                if (isCustomTheme) {
                                    // The glow radius is the box's smaller side, 20 px, which is
                                    // twice the ball's own radius; the default theme instead clips
                                    // the box to a filled circle.
                                    Modifier.drawBehind {
                                        drawCircle(
                                            color = ballGlowColor.copy(alpha = 0.4f),
                                            radius = size.minDimension
                                        )
                                    }
                                } else {
                                    Modifier
                                        .clip(CircleShape)
                                        .background(colors.accent)
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The emoji glyph is centered on the ball box; on custom themes it is
                        // drawn through an offscreen compositing layer.
                        Text(
                            "\uD83C\uDF2A\uFE0F",
                            modifier = if (isCustomTheme) {
                                Modifier
                                    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                                    .drawWithContent { drawContent() }
                            } else {
                                Modifier
                            },
                            fontSize = 12.sp,
                            fontFamily = emojiFont
                        )
                    }
                }
                
                // Game over overlay
                if (isGameOver) {
                    // The overlay covers only the play area, so the pause and exit buttons below
                    // stay usable after the match.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(colors.backgroundDark.copy(alpha = 0.9f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // isNewHighScore is true after any player win on this screen, so this
                            // banner shows on every player win.
                            if (winner == "YOU" && isNewHighScore) {
                                Text(
                                    "\u2B50 NEW RECORD! \u2B50",
                                    color = colors.highlight,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(Modifier.height(8.dp))
                            }
                            Text(
                                if (winner == "YOU") "STORM CONQUERED!" else "WIND WINS!",
                                color = if (winner == "YOU") colors.highlight else colors.accentLight,
                                fontWeight = FontWeight.Black,
                                style = MaterialTheme.typography.headlineSmall
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "$playerScore - $aiScore",
                                color = colors.accent,
                                style = MaterialTheme.typography.titleLarge
                            )
                            if (winner == "YOU") {
                                Text(
                                    "Total Wins: $totalWins",
                                    color = colors.textSecondary,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                            Spacer(Modifier.height(16.dp))
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(colors.accent)
                                    .clickable {
                                        // Rematch resets points, ball and paddles but keeps
                                        // totalWins; clearing isGameOver re-keys the game loop and
                                        // the drag handler, so play restarts at once.
                                        playerScore = 0
                                        aiScore = 0
                                        // Reset game
                                        ballX = gameWidth / 2
                                        ballY = gameHeight / 2
                                        ballVelX = BALL_SPEED * (if (Random.nextBoolean()) 1 else -1)
                                        ballVelY = (Random.nextFloat() - 0.5f) * BALL_SPEED * 2
                                        playerPaddleY = gameHeight / 2
                                        aiPaddleY = gameHeight / 2
                                        isGameOver = false
                                        winner = ""
                                        ballTrail.clear()
                                    }
                                    .padding(horizontal = 24.dp, vertical = 12.dp)
                            ) {
                                Text(
                                    "REMATCH",
                                    color = colors.backgroundDark,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleSmall
                                )
                            }
                        }
                    }
                }
            }
            
            Spacer(Modifier.height(16.dp))
            
            // The hint names only dragging; W/S and the arrow keys also move the paddle through
            // the key handler.
            Text(
                "DRAG TO MOVE YOUR PADDLE",
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            
            Spacer(Modifier.height(16.dp))
            
            // Buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Toggles pause from the button row; it is ignored after the match ends, when the
                // overlay's rematch is the way back into play.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.dataBar)
                        .border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
                        .clickable { if (!isGameOver) isPaused = !isPaused }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (isPaused) "RESUME" else "PAUSE",
                        color = colors.textSecondary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
                
                // Leaves at once through onBack; the DisposableEffect above restores normal music
                // when this screen leaves composition.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.dataBar)
                        .border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
                        .clickable(onClick = onBack)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "EXIT",
                        color = colors.textSecondary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
            }
            
            Spacer(Modifier.height(16.dp))
        }
        
        // Pause menu
        if (isPaused && !isGameOver) {
            // Shown only while paused during a match. Its restart resets the match like the
            // rematch button, but it always serves right and also clears pause, which restarts the
            // game loop effect.
            CommonMiniGamePauseMenu(
                gameName = "Wind Pong",
                onResume = { isPaused = false },
                onRestart = {
                    playerScore = 0
                    aiScore = 0
                    ballX = gameWidth / 2
                    ballY = gameHeight / 2
                    ballVelX = BALL_SPEED
                    ballVelY = (Random.nextFloat() - 0.5f) * BALL_SPEED * 2
                    playerPaddleY = gameHeight / 2
                    aiPaddleY = gameHeight / 2
                    isGameOver = false
                    winner = ""
                    isPaused = false
                    ballTrail.clear()
                },
                onExit = onBack,
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                onToggleMute = {
                    audioPlayer?.let {
                        // The setting is read back from the player after writing it, so the menu
                        // shows what the player reports rather than an assumed toggle.
                        it.setMusicEnabled(!isMusicEnabled)
                        isMusicEnabled = it.isMusicEnabled()
                    }
                },
                onVolumeChange = { newVolume ->
                    audioPlayer?.let {
                        it.setMusicVolume(newVolume)
                        // The volume is stored as given, with no read-back from the player.
                        musicVolume = newVolume
                    }
                }
            )
        }
    }
}

// Part of the file's top-level helpers: the getters and setters that read and write
// the pong screen's state delegates.

private var MutableIntState.playerScore: Int
    get() = intValue
    set(value) { intValue = value }

/**
 * Reads and writes the wrapped Int through intValue, so getting or setting this property is the
 * same as using the state object directly.
 */
private var MutableIntState.aiScore: Int
    get() = intValue
    set(value) { intValue = value }

/**
 * Boolean states follow the same pass-through pattern: the getter returns value and the setter
 * assigns it, which notifies Compose readers like any direct write.
 */
private var MutableState<Boolean>.isGameOver: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isPaused: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Same pass-through for the String state holding the winner's label.
 */
private var MutableState<String>.winner: String
    get() = value
    set(value) { this.value = value }

/**
 * Same pass-through for the boxed Int state of the win count, which is a MutableState<Int> rather
 * than a MutableIntState.
 */
private var MutableState<Int>.totalWins: Int
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isNewHighScore: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isMusicEnabled: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Float>.musicVolume: Float
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.movingUp: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.movingDown: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * The Float versions use floatValue, the unboxed accessor of MutableFloatState, so reads and
 * writes avoid boxing the Float.
 */
private var MutableFloatState.ballX: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.ballY: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.ballVelocityX: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.ballVelocityY: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.playerPaddleY: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.aiPaddleY: Float
    get() = floatValue
    set(value) { floatValue = value }

/**
 * Same Float pass-through for the measured play-area size in pixels.
 */
private var MutableFloatState.gameWidth: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.gameHeight: Float
    get() = floatValue
    set(value) { floatValue = value }

/**
 * Same Boolean pass-through for the measured-layout flag.
 */
private var MutableState<Boolean>.initialized: Boolean
    get() = value
    set(value) { this.value = value }
