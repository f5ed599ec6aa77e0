/*
 * Returns all Pong state to a fresh start: zero scores, ball and paddles centred on the current
 * field size, ball moving right, no winner and an empty trail. Positions come from gameWidth and
 * gameHeight, so those must already hold the laid-out size.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.random.Random

/** Full restart of a Pong game. */
private class PongResetAction(
    private val ballTrail: SnapshotStateList<PongTrailPosition>,
    private val playerScore: MutableIntState,
    private val aiScore: MutableIntState,
    private val gameWidth: MutableFloatState,
    private val ballX: MutableFloatState,
    private val gameHeight: MutableFloatState,
    private val ballY: MutableFloatState,
    private val ballVelocityX: MutableFloatState,
    private val ballVelocityY: MutableFloatState,
    private val playerPaddleY: MutableFloatState,
    private val aiPaddleY: MutableFloatState,
    private val isGameOver: MutableState<Boolean>,
    private val winner: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        playerScore.value = 0
        aiScore.value = 0
        ballX.value = gameWidth.value / 2
        ballY.value = gameHeight.value / 2
        ballVelocityX.value = 8f
        // The vertical speed falls in [-8, 8); for example, nextFloat 0.75 gives 0.25 × 16 = 4.
        ballVelocityY.value = (Random.nextFloat() - 0.5f) * 8f * 2
        playerPaddleY.value = gameHeight.value / 2
        aiPaddleY.value = gameHeight.value / 2
        isGameOver.value = false
        winner.value = ""
        // Old trail positions are dropped so none carry over into the new game.
        ballTrail.clear()
    }
}
