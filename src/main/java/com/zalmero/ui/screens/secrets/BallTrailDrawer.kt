/*
 * Draws each stored trail position as an accent-coloured circle that fades and shrinks further
 * down the list, reading the list each time the draw lambda runs.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.zalmero.ui.theme.AppColors

// Helper class for ball trail drawing
private class BallTrailDrawer(
    private val ballTrail: SnapshotStateList<BreakoutTrailPosition>,
    private val appColors: AppColors,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // With 5 positions, index 0 gets alpha 0.5 and radius 8, while index 4 gets alpha 0.18 and
        // radius 5.44; an empty list draws nothing.
        ballTrail.forEachIndexed { index, trailPos ->
            val alpha = (1f - index.toFloat() / ballTrail.size * 0.8f) * 0.5f
            val size = (1f - index.toFloat() / ballTrail.size * 0.4f) * 8f
            with(drawScope) {
                drawCircle(
                    color = appColors.accent.copy(alpha = alpha),
                    radius = size,
                    center = Offset(trailPos.x, trailPos.y),
                )
            }
        }
    }
}
