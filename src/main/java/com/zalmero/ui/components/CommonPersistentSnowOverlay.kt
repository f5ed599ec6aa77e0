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
import com.zalmero.ui.theme.LocalAppColors

/**
 * Persistent snow effect over the whole screen
 *
 * @param isEnabled When false nothing is drawn
 * @param modifier Modifier apply to the overlay
 * @param matrixBitsContent Custom content for the Code Fall / Code Red themes (Matrix bits). When null, the default snow effect is used.
 */
@Composable
fun CommonPersistentSnowOverlay(
    isEnabled: Boolean,
    intensity: Float = 0f, // Default 0 = super light
    scale: Float = 1f,
    modifier: Modifier = Modifier,
    matrixBitsContent: (@Composable (snowflakes: List<PersistentSnowflake>, animationProgress: Float, snowAlpha: Float, isRedTheme: Boolean) -> Unit)? = null
) {
    // The function returns before any remember call, so toggling this drops the remembered flakes
    // and the transition.
    if (!isEnabled) return
    
    val reducedMotion = rememberReducedMotion()
    
    // More flakes with intensity (0.0 to 1.0)
    // Minimum 25, maximum 60
    val baseFlakes = 25
    val extraFlakes = 35
    // flakeCount is truncated, so intensity 0.5 gives 25 + 17.5 = 42. Intensity is not clamped, so
    // values outside 0 to 1 go past the 25 to 60 range.
    val flakeCount = (baseFlakes + extraFlakes * intensity).toInt() 
    
    // Base opacity: more intense = more visible (0.4 to 0.7)
    val snowAlpha = 0.4f + (intensity * 0.3f)
    
    // Speed: more intense = faster (4s to 2.5s)
    val baseDuration = 4000
    val durationRange = 1500
    // For example, intensity 1 gives 4000 − 1500 = 2500 ms per cycle. Intensity above about 2.67
    // would make the duration zero or negative.
    val duration = (baseDuration - (durationRange * intensity)).toInt()
    
    // Generate flakes spread over the whole screen
    val snowflakes: List<PersistentSnowflake> = remember(flakeCount) {
         // Values come only from the index, so the same flakeCount always gives the same layout
         // across recompositions. For example, i = 3 gives startX 0.11, startY -0.49, speed 0.68
         // and phase 0.87.
         List(flakeCount) { i ->
             PersistentSnowflake(
                 startX = (i * 37 % 100) / 100f,
                 startY = -0.1f - ((i * 13 % 20) / 100f),
                 speed = 0.5f + ((i % 6) * 0.06f),
                 size = 3f + (i % 4) * 1.5f,
                 phase = (i * 29 % 100) / 100f,
                 driftAmplitude = 0.02f + ((i % 5) * 0.01f),
                 driftSpeed = 1.5f + ((i % 4) * 0.5f),
                 useCyan = i % 2 == 0
             )
         }
    }
    
    // With reduced motion the progress is fixed at 0.5, so the flakes hold still in one mid-cycle
    // pose instead of animating.
    val animationProgress: Float = if (reducedMotion) {
        0.5f 
    } else {
        val transition = rememberInfiniteTransition(label = "snow")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(duration, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "snowProgress"
        ).value
    }
    
    val appColors = LocalAppColors.current
    
    // The custom content is used only when both a Code Fall or Code Red theme is active and
    // content is supplied. Otherwise Code themes fall through to the zombie or default snow.
    if ((appColors.isCodeFallTheme || appColors.isCodeRedTheme) && matrixBitsContent != null) {
        // Delegate to the specific implementation (Code Fall)
        matrixBitsContent(snowflakes, animationProgress, snowAlpha, appColors.isCodeRedTheme)
    } else if (appColors.isZombieTheme) {
        // ZOMBIE THEME - flakes in the theme's palette that rise from below the screen
        Canvas(
            modifier = modifier.fillMaxSize()
        ) {
            val width = size.width
            val height = size.height
            
            snowflakes.forEach { flake ->
                // Zombie colours for this flake
                val flakeColor = appColors.snowColorPrimary.copy(alpha = snowAlpha)
                val glowColor = appColors.snowGlowPrimary.copy(alpha = snowAlpha * 0.3f)
                
                // Phase offsets each flake in the cycle so they don't all wrap at once. For
                // example, phase 0.87 with progress 0.2 gives 0.07. Over one cycle a flake rises
                // 3 heights times its speed (0.5–0.8), 1.5 heights or more: from its start below
                // the bottom edge (at most 1.3 heights down) to above the top.
                val adjustedProgress = (flake.phase + animationProgress) % 1f
                val yMovement = adjustedProgress * height * 3f * flake.speed
                val drift = kotlin.math.sin(adjustedProgress * Math.PI.toFloat() * 2 * flake.driftSpeed) * flake.driftAmplitude * width
                
                val initialBuffer = 0.3f
                
                val x = (flake.startX * width) + drift
                // Starts below the bottom edge and moves upward
                val y = ((flake.startY + initialBuffer + 1.1f) * height) - yMovement
                
                // The 20 px margin keeps a flake drawn while its circle is partly on screen near
                // an edge. Flakes outside it are skipped for this frame.
                if (x > -20 && x < width + 20 && y > -20 && y < height + 20) {
                    // Glow (zombie glow)
                    drawCircle(
                        color = glowColor,
                        radius = flake.size * scale * 2f,
                        center = Offset(x, y)
                    )
                    // Core
                    drawCircle(
                        color = flakeColor,
                        radius = flake.size * scale,
                        center = Offset(x, y)
                    )
                }
            }
        }
    } else {
        // Default snow effect (all other themes)
        Canvas(
            modifier = modifier.fillMaxSize()
        ) {
            val width = size.width
            val height = size.height
            
            snowflakes.forEach { flake ->
                // Use theme colors for snowflakes
                val baseColor = if (flake.useCyan) appColors.snowColorPrimary else appColors.snowColorSecondary
                val baseGlow = if (flake.useCyan) appColors.snowGlowPrimary else appColors.snowGlowSecondary
                
                val flakeColor = baseColor.copy(alpha = snowAlpha)
                // The winter theme gets a slightly stronger glow than the other themes (0.4
                // instead of 0.3 of snowAlpha).
                val glowColor = baseGlow.copy(alpha = snowAlpha * (if (appColors.isWinterTheme) 0.4f else 0.3f))
                
                val adjustedProgress = (flake.phase + animationProgress) % 1f
                val yMovement = adjustedProgress * height * 3f * flake.speed
                val drift = kotlin.math.sin(adjustedProgress * Math.PI.toFloat() * 2 * flake.driftSpeed) * flake.driftAmplitude * width
                
                val x = (flake.startX * width) + drift
                // Default snow starts above the top edge, because startY is negative, and falls
                // down the screen: 3 heights times speed (0.5–0.8) carries even the highest
                // slowest flake (-0.29) 1.21 heights down, past the bottom.
                val y = (flake.startY * height) + yMovement
                
                if (x > -20 && x < width + 20 && y > -20 && y < height + 20) {
                    // Glow
                    drawCircle(
                        color = glowColor,
                        radius = flake.size * scale * 2f,
                        center = androidx.compose.ui.geometry.Offset(x, y)
                    )
                    // Core
                    drawCircle(
                        color = flakeColor,
                        radius = flake.size * scale,
                        center = androidx.compose.ui.geometry.Offset(x, y)
                    )
                }
            }
        }
    }
}
