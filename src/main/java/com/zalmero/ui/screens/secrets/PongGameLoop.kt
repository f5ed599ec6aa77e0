/*
 * Runs one Pong match as a suspending frame loop over Compose state owned by the caller. Each
 * frame moves the ball, bounces it off the walls and paddles, scores misses and steers the AI
 * paddle. A player win also saves the total win count through SecretsManager. Because the state is
 * shared through delegates, the UI sees every change.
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
import kotlin.math.abs
import kotlin.random.Random

internal class PongGameLoop(
    private val hasNonDefaultTheme: Boolean,
    private val ballTrail: SnapshotStateList<PongTrailPosition>,
    private val audioPlayer: AudioPlayer?,
    private val onScoreEvent: () -> Unit,
    private val secretsManager: SecretsManager?,
    initializedState: MutableState<Boolean>,
    isGameOverState: MutableState<Boolean>,
    isPausedState: MutableState<Boolean>,
    ballXState: MutableFloatState,
    ballVelocityXState: MutableFloatState,
    ballYState: MutableFloatState,
    ballVelocityYState: MutableFloatState,
    gameHeightState: MutableFloatState,
    playerPaddleYState: MutableFloatState,
    gameWidthState: MutableFloatState,
    aiPaddleYState: MutableFloatState,
    aiScoreState: MutableIntState,
    winnerState: MutableState<String>,
    isNewHighScoreState: MutableState<Boolean>,
    playerScoreState: MutableIntState,
    totalWinsState: MutableState<Int>
) {
    /**
     * The val delegates are inputs that only the UI changes. The var delegates are written by this
     * loop.
     */
    private val initialized by initializedState
    private var isGameOver by isGameOverState
    private val isPaused by isPausedState
    private var ballX by ballXState
    private var ballVelocityX by ballVelocityXState
    private var ballY by ballYState
    private var ballVelocityY by ballVelocityYState
    private val gameHeight by gameHeightState
    private val playerPaddleY by playerPaddleYState
    private val gameWidth by gameWidthState
    private var aiPaddleY by aiPaddleYState
    private var aiScore by aiScoreState
    private var winner by winnerState
    private var isNewHighScore by isNewHighScoreState
    private var playerScore by playerScoreState
    private var totalWins by totalWinsState

    private val paddleWidth = 15f
    private val paddleHeight = 80f
    private val winningScore = 5

    suspend fun run() {
        // Before layout is known, width and height aren't ready. The caller must call run() again
        // to start or resume, because the loop exits on game over or pause.
        if (!initialized) return

        // One frame roughly every 16 ms until the game ends or is paused
        while (!isGameOver && !isPaused) {
            delay(16)

            // Velocities are pixels per frame, not per second.
            ballX += ballVelocityX
            ballY += ballVelocityY

            if (hasNonDefaultTheme) {
                // The newest position goes first and the list is capped at 24 entries, so the
                // oldest falls off the end.
                ballTrail.add(0, PongTrailPosition(ballX, ballY))
                if (ballTrail.size > 24) {
                    ballTrail.removeAt(ballTrail.lastIndex)
                }
            }

            if (ballY <= 10f || ballY >= gameHeight - 10f) {
                ballVelocityY = -ballVelocityY
                // Clamping back inside the 10 px margin stops the ball staying past the wall and
                // flipping direction again next frame.
                ballY = ballY.coerceIn(10f, gameHeight - 10f)
                audioPlayer?.playSound(SoundEffect.WALL_BOUNCE)
            }

            // Paddle Y is the paddle's centre; the vertical speed depends on where the ball hits it
            if (ballX <= 35f &&
                abs(ballY - playerPaddleY) <= paddleHeight / 2 + 10f
            ) {
                // Each hit adds 5% horizontal speed. abs forces rightward travel whatever the
                // incoming sign.
                ballVelocityX = abs(ballVelocityX) * 1.05f
                // The offset from the paddle centre, divided by half the height and scaled by 8,
                // sets the new vertical speed. A hit 20 px below centre gives 4; the 50 px reach
                // limit gives 10.
                ballVelocityY = ((ballY - playerPaddleY) / 40f) * 8f
                // Placing the ball just past the 35 px hit line stops the same hit repeating next
                // frame.
                ballX = 36f
                audioPlayer?.playSound(SoundEffect.PADDLE_HIT)
            }

            // The hit line mirrors the left side: for width 800 it is 765.
            if (ballX >= gameWidth - paddleWidth - 10f - 10f &&
                abs(ballY - aiPaddleY) <= paddleHeight / 2 + 10f
            ) {
                ballVelocityX = -abs(ballVelocityX) * 1.05f
                ballVelocityY = ((ballY - aiPaddleY) / 40f) * 8f
                // This gives 764 for width 800, one pixel inside the hit line.
                ballX = gameWidth - paddleWidth - 10f - 11
                audioPlayer?.playSound(SoundEffect.PADDLE_HIT)
            }

            if (ballX < 0) {
                aiScore++
                if (aiScore >= winningScore) {
                    isGameOver = true
                    winner = "WIND"
                    isNewHighScore = false
                } else {
                    // The serve restarts from the centre toward the side that just conceded, with
                    // a random vertical speed in [-8, 8).
                    ballX = gameWidth / 2
                    ballY = gameHeight / 2
                    ballVelocityX = -8f
                    ballVelocityY = (Random.nextFloat() - 0.5f) * 8f * 2
                    ballTrail.clear()
                }
            } else if (ballX > gameWidth) {
                playerScore++
                onScoreEvent()
                // onScoreEvent fires for every player point, including the winning one.
                if (playerScore >= winningScore) {
                    isGameOver = true
                    winner = "YOU"
                    totalWins++
                    isNewHighScore = secretsManager?.saveSecretGameScore("pong", totalWins) ?: false
                    // A null manager makes the comparison fail, so no unlock is attempted.
                    if (totalWins >= 7 && secretsManager?.isThirdLayerUnlocked("pong_track_select") == false) {
                        secretsManager?.unlockThirdLayer("pong_track_select")
                    }
                } else {
                    ballX = gameWidth / 2
                    ballY = gameHeight / 2
                    ballVelocityX = 8f
                    ballVelocityY = (Random.nextFloat() - 0.5f) * 8f * 2
                    ballTrail.clear()
                }
            }

            // The AI tracks the ball's current Y at 4 px per frame with a 10 px dead zone. The
            // clamp keeps the whole paddle on screen.
            val aiTargetY = ballY
            if (aiPaddleY < aiTargetY - 10f) {
                aiPaddleY = (aiPaddleY + 4f).coerceAtMost(gameHeight - paddleHeight / 2)
            } else if (aiPaddleY > aiTargetY + 10f) {
                aiPaddleY = (aiPaddleY - 4f).coerceAtLeast(paddleHeight / 2)
            }
        }
    }
}
