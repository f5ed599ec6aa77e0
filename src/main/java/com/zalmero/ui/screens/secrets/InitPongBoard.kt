/*
 * Reads the box's pixel size into the shared width and height on every call, but centres the ball
 * and both paddles only once, guarded by the initialized flag.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

/** Sets up the field on the first layout (ball and paddle positions centred). */
private fun initPongBoard(
    density: Density,
    scope: BoxWithConstraintsScope,
    gameWidth: MutableFloatState,
    gameHeight: MutableFloatState,
    initialized: MutableState<Boolean>,
    ballX: MutableFloatState,
    ballY: MutableFloatState,
    playerPaddleY: MutableFloatState,
    aiPaddleY: MutableFloatState
) {
    // Converted from Dp to pixels, so later positions and clamps built on these fields use pixel
    // units.
    gameWidth.value = with(density) { scope.maxWidth.toPx() }
    gameHeight.value = with(density) { scope.maxHeight.toPx() }

    // Skipped after the first call, so a later resize updates the bounds without moving ball or
    // paddles back to centre.
    if (!initialized.value) {
        ballX.value = gameWidth.value / 2
        ballY.value = gameHeight.value / 2
        playerPaddleY.value = gameHeight.value / 2
        aiPaddleY.value = gameHeight.value / 2
        initialized.value = true
    }
}
