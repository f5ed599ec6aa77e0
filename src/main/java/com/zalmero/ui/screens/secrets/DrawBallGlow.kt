/*
 * Paints a soft halo for a draw-behind callback. It draws two circles centred in the drawing area,
 * each sized from the area's smaller side.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draws concentric glow circles behind the ball. */
private class DrawBallGlow(private val ballGlowColor: Color) : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        // The radius is 0.55 of the smaller side, for example 22 px in a 40 px box, so the glow
        // spills past the edges. The fainter 0.65 circle (26 px) is drawn after it, on top.
        drawBehind.drawCircle(ballGlowColor, radius = drawBehind.size.minDimension * 0.55f, center = Offset(drawBehind.size.width / 2, drawBehind.size.height / 2))
        drawBehind.drawCircle(ballGlowColor.copy(alpha = 0.6f), radius = drawBehind.size.minDimension * 0.65f, center = Offset(drawBehind.size.width / 2, drawBehind.size.height / 2))
    }
}
