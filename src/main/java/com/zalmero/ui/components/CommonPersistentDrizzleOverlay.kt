package com.zalmero.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.zalmero.ui.theme.AppColors
import com.zalmero.ui.theme.LocalAppColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Common Drizzle Overlay helper: encapsulates stable particle initialization
 * and loops the drops with an infinite transition.
 *
 * @param scale Particle size multiplier. Default 1.0 (normal rain).
 *   [PersistentRaindrop.length] holds the *base* unit-scaled length; this
 *   parameter multiplies both the length and the stroke width.
 */
@Composable
fun CommonPersistentDrizzleOverlay(
    isEnabled: Boolean,
    intensity: Float = 0f,
    scale: Float = 1f,
    modifier: Modifier = Modifier,
    matrixRainContent: (@Composable (drops: List<PersistentRaindrop>, animationProgress: Float, alpha: Float, isRedTheme: Boolean) -> Unit)? = null
) {
    if (!isEnabled) return

    val reduceMotion = rememberReducedMotion()

    // Intensity 0 gives 30 drops, 1 gives 80; a new count rebuilds the drop list.
    val dropCount = (30 + (50 * intensity)).toInt()
    // Wind runs from 10° at intensity 0 to 35° at intensity 1.
    val windAngleDegrees = 10f + (intensity * 25f)
    // Alpha runs from 0.25 to 0.5 with intensity.
    val baseAlpha = 0.25f + (intensity * 0.25f)

    // Dynamic speed: mild rain is slow/miserable, hurricane is fast/intense
    val cycleDurationMillis = (2500 - (1000 * intensity)).toInt()

    // Stable particle definitions, regenerated only when the drop count changes
    val drops = remember(dropCount) {
        // Positions come from index arithmetic, not randomness, so the pattern is the same on
        // every rebuild. startX spans 0–1.29, letting drops enter from right of the canvas and
        // drift left into view.
        List(dropCount) { index ->
            PersistentRaindrop(
                startX = (index * 41 % 130) / 100f,
                startY = -0.1f - (index * 17 % 20) / 100f,
                speed = 0.7f + (index % 7) * 0.08f,
                // Base (unscaled) neon-rain streak: short slashes, 40–88px.
                length = 40f + (index % 4) * 16f,
                phase = (index * 31 % 100) / 100f,
                useCyan = index % 2 == 0
            )
        }
    }

    // Looping animation logic: use a static frame when reduced motion is on.
    val animationProgress: Float =
        if (reduceMotion) {
            // Mid-cycle frame, so drops are spread across the screen instead of all at their
            // start.
            0.5f
        } else {
            val infiniteTransition = rememberInfiniteTransition(label = "rain")
            val progress = infiniteTransition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(cycleDurationMillis, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "rainProgress"
            )
            progress.value
        }

    val windRad = (windAngleDegrees * PI / 180.0).toFloat()
    val appColors = LocalAppColors.current

    // Code-fall and code-red themes hand the same drops and progress to the supplied renderer;
    // with no renderer they fall through to the plain canvas.
    if (appColors.isCodeFallTheme || appColors.isCodeRedTheme) {
        if (matrixRainContent != null) {
            matrixRainContent(drops, animationProgress, baseAlpha, appColors.isCodeRedTheme)
            return
        }
    }

    Canvas(modifier.fillMaxSize()) {
        val canvasWidth = size.width
        val canvasHeight = size.height

        for (drop in drops) {
            val dropColor = (if (drop.useCyan) appColors.rainColorPrimary else appColors.rainColorSecondary)
                .copy(alpha = baseAlpha)
            
            // Calculate current phase fall position looping seamless
            val shiftedPhase = (drop.phase + animationProgress) % 1.0f
            // Falling 2.5 canvas heights (times speed) over one cycle carries drops that start
            // above the top fully past the bottom: the slowest drop (speed 0.7) from the highest
            // start (-0.29) in the steepest wind (35°) ends 1.14 heights down. Example: height
            // 1000, speed 0.7, phase sum 0.5 gives fallDist 875.
            val fallDist = shiftedPhase * canvasHeight * 2.5f * drop.speed
            
            // Wind tilts the fall to the left: x shrinks by sin and y grows by cos of the wind
            // angle, so the streak leans with it.
            val currentX = drop.startX * canvasWidth - fallDist * sin(windRad)
            val currentY = drop.startY * canvasHeight + fallDist * cos(windRad)
            
            // Drops whose head lies more than 50px outside the canvas are skipped; the margin lets
            // a streak that starts just off-screen still draw its tail inside.
            if (currentX > -50f && currentX < canvasWidth + 50f && currentY > -50f && currentY < canvasHeight + 50f) {
                // Zombie theme rain: bigger drops.
                // zombieMultiplier == 1f for all non-zombie themes (normal rain).
                val zombieMultiplier = if (appColors.isZombieTheme) 4f else 1f

                // Scale the combined multiplier: icon scale × zombie factor.
                val effectiveLength     = drop.length * scale * zombieMultiplier
                // Stroke width scales by the same factors as length, so streak proportions stay
                // fixed.
                val effectiveStrokeWidth = 6f * scale * zombieMultiplier

                val endX = currentX - effectiveLength * sin(windRad)
                val endY = currentY + effectiveLength * cos(windRad)

                drawLine(
                    color = dropColor,
                    start = Offset(currentX, currentY),
                    end = Offset(endX, endY),
                    strokeWidth = effectiveStrokeWidth
                )
            }
        }
    }
}
