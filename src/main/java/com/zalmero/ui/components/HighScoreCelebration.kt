/*
 * Shows a full-screen celebration in which twenty emoji particles fall past the screen while a
 * centered banner fades in, grows, pulses and fades out. HighScoreCelebration measures the
 * available space, builds the particle list once for each size, and runs one coroutine that steps
 * the banner through its entrance, a fixed hold and its exit before calling onAnimationComplete.
 * ConfettiItem draws each particle and holds that particle's own Animatable values. It runs the
 * fall, drift, spin and fade in parallel after a delay set for each particle. Banner and particles
 * run independently, and the callback does not wait for the particles.
 */
package com.zalmero.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalmero.ui.theme.emojiFont
import com.zalmero.ui.theme.WeatherBlueDark
import com.zalmero.ui.theme.WeatherOrange
import com.zalmero.ui.theme.WeatherYellow

import kotlin.random.Random

import kotlinx.coroutines.launch

@Composable
fun HighScoreCelebration(
    onAnimationComplete: () -> Unit = {}
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        val density = LocalDensity.current
        // Screen size in dp units
        val screenWidth = with(density) { maxWidth.toPx() } / density.density
        val screenHeight = with(density) { maxHeight.toPx() } / density.density
        
        // Generate confetti particles
        val confettiParticles = remember(screenWidth, screenHeight) {
            val emojis = listOf("\u2b50", "\ud83c\udf1f", "\u2728", "\ud83c\udfc6", "\u2600\ufe0f", "\ud83c\udf08", "\u26a1", "\ud83c\udf89")
            // Each particle starts 50 above the top and ends 50 below the bottom, so it enters and
            // leaves off screen. Duration is 2000–3499 ms, delay is 0–799 ms (the nextInt upper
            // bound is exclusive), drift is −50 to 50 and scale is 0.7 to 1.2.
            List(20) {
                ConfettiParticle(
                    emoji = emojis.random(),
                    startX = Random.nextFloat() * screenWidth,
                    startY = -50f,
                    endY = screenHeight + 50f,
                    duration = Random.nextInt(2000, 3500),
                    delay = Random.nextInt(0, 800),
                    horizontalDrift = (Random.nextFloat() * 100 - 50),
                    scale = 0.7f + Random.nextFloat() * 0.5f
                )
            }
        }
        
        // Animation state for the main banner
        val bannerScale = remember { Animatable(0f) }
        // Both start at 0, so the banner is invisible and zero-sized until the effect below
        // animates them.
        val bannerAlpha = remember { Animatable(0f) }
        
        // Pulsing scale animation for the banner
        val infiniteTransition = rememberInfiniteTransition(label = "celebration")
        // Swings between 1 and 1.1 over 500 ms each way, then reverses. It is multiplied by
        // bannerScale, so no pulse shows while bannerScale is still 0.
        val pulseScale by infiniteTransition.animateFloat(
            initialValue = 1f,
            targetValue = 1.1f,
            animationSpec = infiniteRepeatable(
                animation = tween(500),
                repeatMode = RepeatMode.Reverse
            ),
            label = "pulse"
        )
        
        // Start animations
        LaunchedEffect(Unit) {
            // Banner entrance
            bannerAlpha.animateTo(1f, tween(300))
            // Starts only after the alpha fade ends, because each animateTo suspends until it
            // finishes, so the entrance takes 800 ms in total.
            bannerScale.animateTo(1f, tween(500, easing = FastOutSlowInEasing))
            
            // Wait for celebration
            kotlinx.coroutines.delay(2500)
            
            // Fade out
            bannerAlpha.animateTo(0f, tween(500))
            
            // Fires about 3.8 s after start (300 + 500 + 2500 + 500). A particle with delay 799
            // and duration 3499 keeps moving until about 4.3 s, so a caller that removes this
            // composable on the callback cuts off late particles.
            onAnimationComplete()
        }
        
        // Render confetti particles
        confettiParticles.forEach { particle ->
            ConfettiItem(particle)
        }
        
        // Main celebration banner
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .scale(bannerScale.value * pulseScale)
                .alpha(bannerAlpha.value)
                .background(
                    color = WeatherBlueDark.copy(alpha = 0.95f),
                    shape = RoundedCornerShape(16.dp)
                )
                .background(
                    color = WeatherOrange.copy(alpha = 0.3f), // Extra glow
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(horizontal = 32.dp, vertical = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "\ud83c\udfc6 NEW HIGH SCORE! \ud83c\udfc6",
                style = MaterialTheme.typography.headlineSmall,
                color = WeatherYellow,
                fontWeight = FontWeight.Black,
                fontSize = 22.sp,
                fontFamily = emojiFont
            )
        }
    }
}

/**
 * Its state is remembered for each call site, so each entry in the forEach keeps its own
 * Animatable values across recompositions.
 */
@Composable
private fun ConfettiItem(particle: ConfettiParticle) {
    val animatedY = remember { Animatable(particle.startY) }
    val animatedX = remember { Animatable(particle.startX) }
    val animatedAlpha = remember { Animatable(0f) }
    val animatedRotation = remember { Animatable(0f) }
    
    // Keyed on the particle, so a rebuilt list restarts the fall. Alpha stays 0 during the delay,
    // which hides the particle while it waits above the screen.
    LaunchedEffect(particle) {
        // Wait for staggered delay
        kotlinx.coroutines.delay(particle.delay.toLong())
        
        // Become visible
        animatedAlpha.snapTo(1f)
        
        // Animate falling
        kotlinx.coroutines.coroutineScope {
            // The surrounding coroutineScope suspends until all four children finish. Y, X and
            // rotation share particle.duration and linear easing, so they reach their targets
            // together.
            launch {
                animatedY.animateTo(
                    targetValue = particle.endY,
                    animationSpec = tween(
                        durationMillis = particle.duration,
                        easing = LinearEasing
                    )
                )
            }
            
            launch {
                animatedX.animateTo(
                    targetValue = particle.startX + particle.horizontalDrift,
                    animationSpec = tween(
                        durationMillis = particle.duration,
                        easing = LinearEasing
                    )
                )
            }
            
            launch {
                // Spins one to three full turns, because the nextInt upper bound is exclusive, and
                // the count is drawn again each time the effect starts.
                animatedRotation.animateTo(
                    targetValue = (Random.nextInt(1, 4) * 360f),
                    animationSpec = tween(
                        durationMillis = particle.duration,
                        easing = LinearEasing
                    )
                )
            }
            
            // Fade out near the end
            launch {
                // The fade starts at 70% of the duration and lasts 500 ms, so a particle is always
                // fully faded before it reaches endY. For example, 2000 ms fades from 1400 to 1900
                // ms, and 3499 ms fades from 2449 to 2949 ms.
                kotlinx.coroutines.delay((particle.duration * 0.7).toLong())
                animatedAlpha.animateTo(0f, tween(500))
            }
        }
    }
    
    // The offset is measured from the top-left, matching the TopStart alignment. Alpha, rotation
    // and scale come after the offset and act around the glyph's own center, so spinning and
    // scaling do not move its position.
    Text(
        text = particle.emoji,
        modifier = Modifier
            .offset(
                x = animatedX.value.dp,
                y = animatedY.value.dp
            )
            .alpha(animatedAlpha.value)
            .rotate(animatedRotation.value)
            .scale(particle.scale),
        fontSize = 28.sp,
        fontFamily = emojiFont
    )
}
