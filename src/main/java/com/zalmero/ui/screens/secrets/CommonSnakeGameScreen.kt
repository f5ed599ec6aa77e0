/*
 * Runs a snake game on a 15 by 15 grid as a Compose screen, holding the snake, food, direction,
 * score and speed in remembered state. A LaunchedEffect keyed on the game-over and pause flags
 * runs the tick loop: it moves the head one cell per tick, ends the game on a wall or body hit,
 * and grows the snake when it eats food. Arrow/WASD keys and drag gestures change the direction
 * between ticks. Scores go to the optional secrets manager, and a DisposableEffect starts the game
 * track on entry and restores normal music on exit.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.audio.AudioPlayer
import com.zalmero.data.SecretsManager
import com.zalmero.ui.components.CommonMiniGamePauseMenu
import com.zalmero.ui.theme.LocalAppColors
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Cells are indexed 0 to 14 on both axes, so any head with x or y outside that range counts as a
 * wall hit.
 */
private const val GRID_SIZE = 15
/**
 * Tick delay in milliseconds.
 */
private const val INITIAL_SPEED = 200L

/** A grid cell: x is the column, y the row. */
private data class Position(val x: Int, val y: Int)

/**
 * Common Snake Game - "Snake Radar"
 * Storm tracking themed snake game with touch/swipe and keyboard controls
 */
@Composable
fun CommonSnakeGameScreen(
    onBack: () -> Unit,
    secretsManager: SecretsManager? = null,
    audioPlayer: AudioPlayer? = null,
    onScoreEvent: () -> Unit = {}
) {
    val colors = LocalAppColors.current
    // The head is the first element. The snake starts in row 7, facing right, with the head at
    // column 7 and the tail at column 5.
    var snake by remember { mutableStateOf(listOf(Position(7, 7), Position(6, 7), Position(5, 7))) }
    // The food is placed at random on a cell the starting snake does not cover.
    var food by remember { mutableStateOf(generateFood(snake)) }
    var direction by remember { mutableStateOf(Direction.RIGHT) }
    var isGameOver by remember { mutableStateOf(false) }
    var isPaused by remember { mutableStateOf(false) }
    var score by remember { mutableIntStateOf(0) }
    var speed by remember { mutableStateOf(INITIAL_SPEED) }
    // This value is null when there is no manager, which hides the BEST column in the HUD.
    var highScore by remember { mutableStateOf(secretsManager?.getSecretGameHighScore("snake")) }
    var isNewHighScore by remember { mutableStateOf(false) }
    // Without an audio player, the pause menu shows music as on at volume 0.5.
    var isMusicEnabled by remember { mutableStateOf(audioPlayer?.isMusicEnabled() ?: true) }
    var musicVolume by remember { mutableStateOf(audioPlayer?.getMusicVolume() ?: 0.5f) }

    val focusRequester = remember { FocusRequester() }

    // Focus is required so that onKeyEvent on the root Box receives key presses without a tap
    // first.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Start music when screen loads
    DisposableEffect(Unit) {
        // onDispose sets the volume back to 0.5 whatever the player chose in the pause menu, then
        // hands back to the normal track.
        audioPlayer?.playMiniGameTrack("snake_tracks")
        onDispose {
            // Reset volume back to default when leaving game
            audioPlayer?.setMusicVolume(0.5f)
            audioPlayer?.resumeNormalMusic()
        }
    }

    // Changing either key cancels this coroutine and starts a new one, so pausing stops ticks and
    // resuming or restarting starts the loop again. The loop reads speed, direction and snake on
    // each pass, so changes made by input show up on the next tick.
    LaunchedEffect(isGameOver, isPaused) {
        while (!isGameOver && !isPaused) {
            delay(speed)
            // The next head is one cell from the current head in the current direction. For
            // example, head (7,7) moving UP gives (7,6).
            val head = snake.first()
            val newHead = when (direction) {
                Direction.UP -> Position(head.x, head.y - 1)
                Direction.DOWN -> Position(head.x, head.y + 1)
                Direction.LEFT -> Position(head.x - 1, head.y)
                Direction.RIGHT -> Position(head.x + 1, head.y)
            }
            // On a wall hit, the score is saved. A true result marks a new record and copies the
            // score into the BEST display. A null manager makes the comparison false.
            if (newHead.x < 0 || newHead.x >= GRID_SIZE || newHead.y < 0 || newHead.y >= GRID_SIZE) {
                isGameOver = true
                if (secretsManager?.saveSecretGameScore("snake", score) == true) {
                    isNewHighScore = true; highScore = score
                }
                break
            }
            // The new head is checked against every current segment, including the tail cell.
            if (snake.contains(newHead)) {
                isGameOver = true
                if (secretsManager?.saveSecretGameScore("snake", score) == true) {
                    isNewHighScore = true; highScore = score
                }
                break
            }
            // Eating adds 10 points and cuts the delay by 5 ms while it is above 80. Starting from
            // 200, the delay reaches exactly 80 after 24 foods and stays there.
            val newSnake = if (newHead == food) {
                score += 10
                onScoreEvent()
                if (speed > 80L) speed -= 5
                // The new head is included so the next food cannot appear under it.
                food = generateFood(snake + newHead)
                val newSize = snake.size + 1
                // The snake starts with 3 segments, so the tenth segment arrives with the seventh
                // food, at a score of 70. The comparison with false also skips a null manager, and
                // it lets the next line call the manager without a null check.
                if (newSize >= 10 && secretsManager?.isThirdLayerUnlocked("snake_tracks") == false) {
                    secretsManager.unlockThirdLayer("snake_tracks")
                }
                // Growing keeps the old tail. Otherwise, dropLast removes the tail, so the length
                // stays the same.
                listOf(newHead) + snake
            } else {
                listOf(newHead) + snake.dropLast(1)
            }
            snake = newSnake
        }
    }

    Box(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(colors.backgroundDark, colors.backgroundMedium)))
            .focusRequester(focusRequester).focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && !isGameOver && !isPaused) {
                    // Each key returns true to consume the event. A turn straight back into the
                    // current opposite direction is ignored.
                    when (event.key) {
                        Key.DirectionUp, Key.W -> { if (direction != Direction.DOWN) direction = Direction.UP; true }
                        Key.DirectionDown, Key.S -> { if (direction != Direction.UP) direction = Direction.DOWN; true }
                        Key.DirectionLeft, Key.A -> { if (direction != Direction.RIGHT) direction = Direction.LEFT; true }
                        Key.DirectionRight, Key.D -> { if (direction != Direction.LEFT) direction = Direction.RIGHT; true }
                        Key.Spacebar, Key.P -> { isPaused = !isPaused; true }
                        // Escape only sets pause. It never clears it.
                        Key.Escape -> { if (!isGameOver) isPaused = true; true }
                        else -> false
                    }
                } else false
            }
            .pointerInput(isGameOver, isPaused) {
                // While the game is over or paused, no drag detector is installed. The
                // pointerInput keys restart this block when either flag changes.
                if (!isGameOver && !isPaused) {
                    detectDragGestures(onDrag = { change, dragAmount ->
                        val (dx, dy) = dragAmount
                        direction = when {
                            // The larger axis of each drag step decides the direction. Equal dx
                            // and dy, or a reversal, keep the current direction.
                            abs(dx) > abs(dy) && dx > 0 && direction != Direction.LEFT -> Direction.RIGHT
                            abs(dx) > abs(dy) && dx < 0 && direction != Direction.RIGHT -> Direction.LEFT
                            abs(dy) > abs(dx) && dy > 0 && direction != Direction.UP -> Direction.DOWN
                            abs(dy) > abs(dx) && dy < 0 && direction != Direction.DOWN -> Direction.UP
                            else -> direction
                        }
                    })
                }
            }
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(24.dp))

            // Header
            Text("[ STORM CHASER ]", style = MaterialTheme.typography.labelSmall, color = colors.accent.copy(alpha = 0.7f), letterSpacing = 4.sp)
            Spacer(Modifier.height(8.dp))
            Text("SNAKE RADAR", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black, color = colors.highlight, letterSpacing = 2.sp)
            Spacer(Modifier.height(16.dp))

            // Score HUD
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.dataBar)
                    .border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Scores are shown with a degree sign to fit the storm-tracking theme.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("TRACKING", style = MaterialTheme.typography.labelSmall, color = colors.textSecondary)
                    Text("${score}°", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = colors.highlight)
                }
                highScore?.let {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("BEST", style = MaterialTheme.typography.labelSmall, color = colors.textSecondary)
                        Text("${it}°", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = colors.accent)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Game grid
            Box(
                modifier = Modifier.weight(1f).aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.gridCell.copy(alpha = 0.3f))
                    .border(2.dp, colors.accent, RoundedCornerShape(8.dp))
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // Each row is y and each column is x, so Position(x, y) maps directly onto the
                    // drawn cell.
                    for (y in 0 until GRID_SIZE) {
                        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            for (x in 0 until GRID_SIZE) {
                                val pos = Position(x, y)
                                // The head colour wins over the body, and the body wins over food.
                                // Every cell scans the snake list on each recomposition.
                                val isSnakeHead = snake.firstOrNull() == pos
                                val isSnakeBody = snake.drop(1).contains(pos)
                                val isFood = food == pos
                                Box(
                                    modifier = Modifier.weight(1f).fillMaxSize()
                                        .padding(0.5.dp)
                                        .background(
                                            color = when {
                                                isSnakeHead -> colors.highlight
                                                isSnakeBody -> colors.accent
                                                isFood -> colors.accentLight
                                                else -> Color.Transparent
                                            },
                                            shape = RoundedCornerShape(2.dp)
                                        )
                                )
                            }
                        }
                    }
                }
                // Game Over overlay
                if (isGameOver) {
                    Box(modifier = Modifier.fillMaxSize().background(colors.backgroundDark.copy(alpha = 0.9f)), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            if (isNewHighScore) {
                                Text("⭐ NEW HIGH SCORE! ⭐", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = colors.highlight)
                                Spacer(Modifier.height(8.dp))
                            }
                            Text("STORM PASSED", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black, color = colors.accent)
                            Spacer(Modifier.height(8.dp))
                            Text("Final Tracking: ${score}°", style = MaterialTheme.typography.titleMedium, color = colors.highlight)
                            Spacer(Modifier.height(16.dp))
                            Box(
                                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(colors.accent)
                                    .clickable {
                                        // This sets the same starting state as the initial
                                        // remember calls. Clearing isGameOver restarts the tick
                                        // effect.
                                        snake = listOf(Position(7, 7), Position(6, 7), Position(5, 7))
                                        food = generateFood(snake)
                                        direction = Direction.RIGHT
                                        isGameOver = false; isNewHighScore = false; score = 0; speed = INITIAL_SPEED
                                    }.padding(horizontal = 24.dp, vertical = 12.dp)
                            ) { Text("CHASE AGAIN", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = colors.backgroundDark) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Controls hint
            Text("SWIPE TO CHASE THE STORM", style = MaterialTheme.typography.bodySmall, color = colors.textSecondary, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(colors.dataBar).border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
                    .clickable { if (!isGameOver) isPaused = !isPaused }.padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) { Text(if (isPaused) "RESUME" else "PAUSE", style = MaterialTheme.typography.titleSmall, color = colors.textSecondary, fontWeight = FontWeight.Medium) }
                Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(colors.dataBar).border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
                    .clickable(onClick = onBack).padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) { Text("EXIT", style = MaterialTheme.typography.titleSmall, color = colors.textSecondary, fontWeight = FontWeight.Medium) }
            }

            Spacer(Modifier.height(16.dp))
        }

        // Pause overlay
        if (isPaused && !isGameOver) {
            // The pause overlay sits over the whole screen and is only shown while a game is
            // running.
            CommonMiniGamePauseMenu(
                gameName = "Snake Radar",
                onResume = { isPaused = false },
                onRestart = {
                    snake = listOf(Position(7, 7), Position(6, 7), Position(5, 7))
                    food = generateFood(snake)
                    direction = Direction.RIGHT
                    isGameOver = false; isNewHighScore = false; score = 0; speed = INITIAL_SPEED; isPaused = false
                },
                onExit = onBack,
                isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                onToggleMute = { audioPlayer?.let { it.setMusicEnabled(!isMusicEnabled); isMusicEnabled = it.isMusicEnabled() } },
                onVolumeChange = { newVolume -> audioPlayer?.let { it.setMusicVolume(newVolume); musicVolume = newVolume } }
            )
        }
    }
}

/**
 * The function picks random cells until one is free of the snake. Each try is uniform over all 225
 * cells, so the number of tries grows as the snake fills the board.
 */
private fun generateFood(snake: List<Position>): Position {
    var food: Position
    do { food = Position(Random.nextInt(GRID_SIZE), Random.nextInt(GRID_SIZE)) }
    while (snake.contains(food))
    return food
}
