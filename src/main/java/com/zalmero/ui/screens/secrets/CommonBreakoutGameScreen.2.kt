package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zalmero.model.WeatherType

// Fills the grid with 5 rows of 7 blocks, cycling the weather type per row
private fun initBlocks(blocks: SnapshotStateList<Block>) {
    // Clearing first lets this run again on restart without stacking a second set of 35 blocks.
    blocks.clear()
    for (row in 0 until 5) {
        // The modulo wraps the row index, so with fewer than five weather types the types repeat
        // down the grid; an empty entries list would throw here.
        val weatherType = WeatherType.entries[row % WeatherType.entries.size]
        for (col in 0 until 7) {
            blocks.add(Block(row, col, weatherType))
        }
    }
}

private fun resetBall(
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
    val paddleX by paddleXState
    var ballX by ballXState
    val gameHeight by gameHeightState
    var ballY by ballYState
    var ballVelocityX by ballVelocityXState
    var ballVelocityY by ballVelocityYState
    var isWaitingToLaunch by isWaitingToLaunchState
    var speedMultiplier by speedMultiplierState

    // Centring on the paddle keeps the waiting ball aligned with it before launch.
    ballX = paddleX
    // Rest the ball just above the paddle
    ballY = gameHeight - 15.0f - 30 - 8.0f
    // Launch at an angle toward top-right/top-left
    ballVelocityX = (if (kotlin.random.Random.nextBoolean()) 1 else -1) * 4.2f
    ballVelocityY = -6.0f
    isWaitingToLaunch = true
    // Old trail points are dropped so no streak is drawn from the ball's previous position.
    ballTrail.clear()
    // Any speed-up from the previous rally is undone for the new launch.
    speedMultiplier = 1.0f
}
