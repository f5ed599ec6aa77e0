/*
 * Moves the player horizontally as the user drags, storing playerX as a fraction of the input
 * area's width.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

/**
 * Drag gesture handler for the player's horizontal movement.
 */
private class PlayerDragHandler(
    private val scope: PointerInputScope,
    private val playerX: MutableFloatState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        val screenW = scope.size.width.toFloat()
        // Converts the pixel drag into a fraction of the width: a 54 px drag on a 1080 px area
        // adds 0.05.
        val dragFraction = dragAmount.x / screenW
        // The result is clamped, so the player never goes past 10% or 90% of the width.
        playerX.floatValue = (playerX.floatValue + dragFraction).coerceIn(0.1f, 0.9f)
    }
}
