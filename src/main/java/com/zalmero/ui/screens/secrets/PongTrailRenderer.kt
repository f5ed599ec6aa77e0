/*
 * Draws each stored trail position as an accent-coloured circle that fades and shrinks as its
 * index grows.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.zalmero.ui.theme.AppColors

/** Draws the trail of the Pong ball (Canvas of CommonPongGameScreen). */
private class PongTrailRenderer(
    private val ballTrail: SnapshotStateList<PongTrailPosition>,
    private val appColors: AppColors
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // An empty trail draws nothing, so the division by size never sees zero.
        ballTrail.forEachIndexed { index, trailPos ->
            val alpha = 0.5f * (1f - index.toFloat() / ballTrail.size * 0.8f)
            // Index 0 gets alpha 0.5 and radius 10; with 5 entries, index 4 gets alpha
            // 0.5×(1−0.64)=0.18 and radius 10×(1−0.32)=6.8.
            val radius = 10f * (1f - index.toFloat() / ballTrail.size * 0.4f)
            canvas.drawCircle(
                color = appColors.accent.copy(alpha = alpha),
                radius = radius,
                center = Offset(trailPos.x, trailPos.y)
            )
        }
    }
}
