/*
 * Fills the whole draw area with a glow as a reusable draw function, sizing both circles from the
 * area's shorter side.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Glow of the ball: two concentric circles behind it. */
private class PongBallGlowRenderer(private val ballGlowColor: Color) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        canvas.drawCircle(
            color = ballGlowColor,
            radius = canvas.size.minDimension * 0.55f,
            center = Offset(canvas.size.width / 2, canvas.size.height / 2)
        )
        // The larger 60%-alpha ring is drawn second, over the first; for example, a 20×20 area
        // gives radii 11 and 13.
        canvas.drawCircle(
            color = ballGlowColor.copy(alpha = 0.6f),
            radius = canvas.size.minDimension * 0.65f,
            center = Offset(canvas.size.width / 2, canvas.size.height / 2)
        )
    }
}
