/*
 * Bundles the game's shared Compose state into one callable that puts score, lives, end-of-game
 * flags, blocks, paddle and ball back to their starting values. Because every field is a snapshot
 * state object, these writes are what the composition observes, so the reset shows up on the next
 * frame.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Restarts the breakout game from scratch. */
private class BreakoutResetGameAction(
    private val score: MutableIntState,
    private val lives: MutableIntState,
    private val isVictory: MutableState<Boolean>,
    private val isGameOver: MutableState<Boolean>,
    private val isNewHighScore: MutableState<Boolean>,
    private val blocks: SnapshotStateList<Block>,
    private val gameWidth: MutableFloatState,
    private val paddleX: MutableFloatState,
    private val ballTrail: SnapshotStateList<BreakoutTrailPosition>,
    private val ballX: MutableFloatState,
    private val gameHeight: MutableFloatState,
    private val ballY: MutableFloatState,
    private val ballVelocityX: MutableFloatState,
    private val ballVelocityY: MutableFloatState,
    private val isWaitingToLaunch: MutableState<Boolean>,
    private val speedMultiplier: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        score.intValue = 0
        // A fresh game starts with three lives.
        lives.intValue = 3
        isVictory.value = false
        isGameOver.value = false
        isNewHighScore.value = false
        // Rebuilds the block grid in place through initBlocks.
        initBlocks(blocks)
        // The paddle is centred before resetBall runs, since resetBall is handed paddleX.
        paddleX.value = gameWidth.value / 2
        resetBall(ballTrail, paddleX, ballX, gameHeight, ballY, ballVelocityX, ballVelocityY, isWaitingToLaunch, speedMultiplier)
    }
}
