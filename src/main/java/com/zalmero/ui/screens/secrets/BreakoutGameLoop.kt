/*
 * Advances a Breakout game one frame per pass: it moves the ball, bounces it off the walls, the
 * paddle and at most one block, and then checks for victory and for a lost ball. All game state
 * lives in Compose state objects owned by the caller. The function reads and writes them through
 * property delegates, so every change shows up in the UI. The loop returns once the game is over,
 * paused or waiting for launch, so it must be called again to resume. At game end the score goes
 * to the secrets manager, and a victory also unlocks the "breakout_theme" third layer.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zalmero.audio.AudioPlayer
import com.zalmero.audio.SoundEffect
import com.zalmero.data.SecretsManager
import kotlinx.coroutines.delay

internal suspend fun runBreakoutGameLoop(
    hasNonDefaultTheme: Boolean,
    ballTrail: SnapshotStateList<BreakoutTrailPosition>,
    audioPlayer: AudioPlayer?,
    blocks: SnapshotStateList<Block>,
    onScoreEvent: () -> Unit,
    secretsManager: SecretsManager?,
    initializedState: MutableState<Boolean>,
    isWaitingToLaunchState: MutableState<Boolean>,
    isGameOverState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    ballXState: MutableFloatState,
    ballVelocityXState: MutableFloatState,
    speedMultiplierState: MutableFloatState,
    ballYState: MutableFloatState,
    ballVelocityYState: MutableFloatState,
    gameWidthState: MutableFloatState,
    gameHeightState: MutableFloatState,
    paddleXState: MutableFloatState,
    blockWidthState: MutableFloatState,
    scoreState: MutableIntState,
    isVictoryState: MutableState<Boolean>,
    isNewHighScoreState: MutableState<Boolean>,
    highScoreState: MutableState<Int>,
    livesState: MutableIntState
) {
    // These delegates read and write straight through to the passed state objects, so the while
    // condition sees a fresh value on every pass.
    val initialized by initializedState
    val isWaitingToLaunch by isWaitingToLaunchState
    var isGameOver by isGameOverState
    val isPaused by isPausedState
    var ballX by ballXState
    var ballVelocityX by ballVelocityXState
    var speedMultiplier by speedMultiplierState
    var ballY by ballYState
    var ballVelocityY by ballVelocityYState
    val gameWidth by gameWidthState
    val gameHeight by gameHeightState
    val paddleX by paddleXState
    val blockWidth by blockWidthState
    var score by scoreState
    var isVictory by isVictoryState
    var isNewHighScore by isNewHighScoreState
    var highScore by highScoreState
    var lives by livesState

    if (!initialized) return
    if (isWaitingToLaunch) return // Wait for launch instead

    // If any of these three flags is set during a frame, here or elsewhere, the loop ends after
    // that frame completes.
    while (!isGameOver && !isPaused && !isWaitingToLaunch) {
        // Each step moves the ball by a fixed amount and is not scaled by elapsed time, so the
        // real speed depends on how long the delay actually takes.
        delay(16) // ~60 FPS

        // Update ball position with trail
        ballX += ballVelocityX * speedMultiplier
        // For example, a velocity of (3, -4) with a multiplier of 1.5 moves the ball 4.5 right and
        // 6 up in one frame.
        ballY += ballVelocityY * speedMultiplier

        // Add to trail (only for non-default themes)
        if (hasNonDefaultTheme) {
            // The newest position goes in at index 0 and the oldest is dropped from the end, so
            // the trail is ordered newest first and holds at most 24 entries.
            ballTrail.add(0, BreakoutTrailPosition(ballX, ballY))
            // Keep trail at 24 positions
            if (ballTrail.size > 24) {
                ballTrail.removeAt(ballTrail.lastIndex)
            }
        }

        // Wall collisions (ball radius is 8)
        if (ballX <= 8f) {
            // Using abs rather than plain negation, together with clamping to the wall, keeps a
            // ball that is still past the wall from flipping back and forth.
            ballVelocityX = kotlin.math.abs(ballVelocityX)
            ballX = 8f
            audioPlayer?.playSound(SoundEffect.WALL_BOUNCE)
        } else if (ballX >= gameWidth - 8f) {
            ballVelocityX = -kotlin.math.abs(ballVelocityX)
            ballX = gameWidth - 8f
            audioPlayer?.playSound(SoundEffect.WALL_BOUNCE)
        }

        // There is no bottom-wall bounce, so a ball that passes the paddle falls until the
        // out-of-bounds check below catches it.
        if (ballY <= 8f) {
            ballVelocityY = kotlin.math.abs(ballVelocityY)
            ballY = 8f
            audioPlayer?.playSound(SoundEffect.WALL_BOUNCE)
        }

        // Paddle collision (paddle is 100 wide, 15 high and sits 20 above the bottom)
        val paddleTop = gameHeight - 15f - 20
        // The hit box is the paddle rectangle widened by the ball radius. With gameHeight 800,
        // paddleTop is 765, so a ballY from 757 to 780 within 58 of paddleX counts as a hit.
        if (ballY >= paddleTop - 8f &&
            ballY <= paddleTop + 15f &&
            ballX >= paddleX - 50f - 8f &&
            ballX <= paddleX + 50f + 8f
        ) {
            // Calculate bounce angle based on distance from paddle center
            val hitPosition = (ballX - paddleX) / 50f
            ballVelocityY = -kotlin.math.abs(ballVelocityY)
            // hitPosition is 0 at the paddle center and ±1 at its edges. A ball 25 right of center
            // gives 0.5, so ballVelocityX becomes 3.
            ballVelocityX = hitPosition * 6f
            // The ball is placed one unit above the paddle's hit box so the same contact is not
            // detected again on the next frame.
            ballY = paddleTop - 8f - 1
            audioPlayer?.playSound(SoundEffect.PADDLE_HIT)
        }

        // Block collisions (blocks are 72 high with 4 padding, starting 20 from the top)
        val blockTop = 20f
        for (block in blocks) {
            if (block.isDestroyed) continue

            // For example, with blockWidth 60, col 2 and row 1, the block spans left 132, right
            // 192, top 96 and bottom 168.
            val blockLeft = block.col * (blockWidth + 4f) + 4f
            val blockRight = blockLeft + blockWidth
            val blockY = blockTop + block.row * 76f
            val blockBottom = blockY + 72f

            if (ballX + 8f >= blockLeft &&
                ballX - 8f <= blockRight &&
                ballY + 8f >= blockY &&
                ballY - 8f <= blockBottom
            ) {
                // Hit!
                block.isDestroyed = true
                // Row 0 scores 50 points and row 4 scores 10.
                score += (5 - block.row) * 10 // Higher rows give more points

                audioPlayer?.playSound(SoundEffect.BLOCK_BREAK)
                onScoreEvent()

                // Increase speed slightly
                speedMultiplier = (speedMultiplier * 1.02f).coerceAtMost(2.5f)

                // Determine which side was hit
                val overlapLeft = (ballX + 8f) - blockLeft
                val overlapRight = blockRight - (ballX - 8f)
                val overlapTop = (ballY + 8f) - blockY
                val overlapBottom = blockBottom - (ballY - 8f)

                // The side with the smaller penetration is taken as the side the ball entered. A
                // smaller horizontal overlap reverses X; a tie reverses Y.
                val minOverlapX = minOf(overlapLeft, overlapRight)
                val minOverlapY = minOf(overlapTop, overlapBottom)

                if (minOverlapX < minOverlapY) {
                    ballVelocityX = -ballVelocityX
                } else {
                    ballVelocityY = -ballVelocityY
                }

                // Stopping after the first hit means only one block can change the ball's velocity
                // per frame.
                break
            }
        }

        // Check victory
        if (blocks.all { it.isDestroyed }) {
            isVictory = true
            isGameOver = true
            audioPlayer?.playSound(SoundEffect.BREAKOUT_WIN)

            // Save high score and unlock third layer
            if (secretsManager != null) {
                // A true result marks a new high score and shows the current score as the high
                // score.
                val isNew = secretsManager.saveSecretGameScore("breakout", score)
                if (isNew) {
                    isNewHighScore = true
                    highScore = score
                }
                // Unlock third layer on first victory
                if (!secretsManager.isThirdLayerUnlocked("breakout_theme")) {
                    secretsManager.unlockThirdLayer("breakout_theme")
                }
            }
        }

        // Check ball out of bounds
        if (ballY > gameHeight + 16f) {
            lives -= 1
            if (lives <= 0) {
                isGameOver = true
                audioPlayer?.playSound(SoundEffect.BREAKOUT_LOSE)

                // Save high score
                if (secretsManager != null) {
                    val isNew = secretsManager.saveSecretGameScore("breakout", score)
                    if (isNew) {
                        isNewHighScore = true
                        highScore = score
                    }
                }
            } else {
                // Lost a life but still have more - reset ball
                audioPlayer?.playSound(SoundEffect.LOSE_LIFE)
                // resetBall receives the same state objects, so its changes are seen when the loop
                // condition is checked on the next pass.
                resetBall(
                    ballTrail = ballTrail,
                    paddleXState = paddleXState,
                    ballXState = ballXState,
                    gameHeightState = gameHeightState,
                    ballYState = ballYState,
                    ballVelocityXState = ballVelocityXState,
                    ballVelocityYState = ballVelocityYState,
                    isWaitingToLaunchState = isWaitingToLaunchState,
                    speedMultiplierState = speedMultiplierState
                )
            }
        }
    }
}
