/*
 * Converts the box's constraints into pixel game dimensions and a block width on every call.
 * Paddle, blocks and ball are set up only on the first call, guarded by the initialized flag.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density

private fun initializeBreakoutLayout(
    density: Density,
    boxWithConstraints: BoxWithConstraintsScope,
    gameWidth: MutableFloatState,
    gameHeight: MutableFloatState,
    blockWidth: MutableFloatState,
    initialized: MutableState<Boolean>,
    paddleX: MutableFloatState,
    blocks: SnapshotStateList<Block>,
    ballTrail: SnapshotStateList<BreakoutTrailPosition>,
    ballX: MutableFloatState,
    ballY: MutableFloatState,
    ballVelocityX: MutableFloatState,
    ballVelocityY: MutableFloatState,
    isWaitingToLaunch: MutableState<Boolean>,
    speedMultiplier: MutableFloatState,
) {
    gameWidth.value = with(density) { boxWithConstraints.maxWidth.toPx() }
    gameHeight.value = with(density) { boxWithConstraints.maxHeight.toPx() }
    // 7 blocks per row, with 32px total horizontal margin
    blockWidth.value = (gameWidth.value - 32f) / 7
    // Size values above are refreshed each time so resizes take effect, while an initialized game
    // keeps its progress.
    if (!initialized.value) {
        // Centred first because resetBall receives paddleX.
        paddleX.value = gameWidth.value / 2
        initBlocks(blocks)
        resetBall(ballTrail, paddleX, ballX, gameHeight, ballY, ballVelocityX, ballVelocityY, isWaitingToLaunch, speedMultiplier)
        // Set last so later calls skip the setup.
        initialized.value = true
    }
}
