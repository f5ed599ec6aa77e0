package com.zalmero.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay

// Storm surge and rain dance background effects: each animates a gradient
// and then reports completion.
@Composable
private fun StormSurgeEffect(onComplete: () -> Unit) {
    val alpha = remember { mutableFloatStateOf(0f) }

    // Keyed on Unit, so the flashes run once while this effect stays in composition and are not
    // restarted by recomposition.
    LaunchedEffect(Unit) {
        // Three flashes of 80 ms on and 120 ms off, so onComplete fires after about 600 ms.
        repeat(3) {
            alpha.floatValue = 1f
            delay(80)
            alpha.floatValue = 0f
            delay(120)
        }
        onComplete()
    }

    // Alpha is read here during composition, so each change in the loop redraws the gradient.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF4B0082).copy(alpha = alpha.floatValue * 0.6f),
                        Color.White.copy(alpha = alpha.floatValue),
                        Color(0xFF4B0082).copy(alpha = alpha.floatValue * 0.6f)
                    )
                )
            )
    )
}

@Composable
private fun RainDanceEffect(onComplete: () -> Unit) {
    var phase by remember { mutableStateOf(0) }

    // On first composition the alpha starts at the target of 0.7 without animating, so the
    // finishedListener does not fire until a later target change.
    val alpha by animateFloatAsState(
        targetValue = when (phase) {
            0 -> 0.7f
            else -> 0f
        },
        animationSpec = tween(
            durationMillis = when (phase) {
                0 -> 300
                else -> 600
            }
        ),
        label = "rainAlpha",
        finishedListener = {
            if (phase == 0) phase = 1
            else onComplete()
        }
    )

    // This switch to phase 1 starts the 600 ms fade to 0. That fade's finishedListener sees phase
    // 1 and calls onComplete.
    LaunchedEffect(Unit) {
        delay(300)
        phase = 1
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF1E90FF).copy(alpha = alpha * 0.3f),
                        Color(0xFF4169E1).copy(alpha = alpha * 0.5f),
                        Color(0xFF0000CD).copy(alpha = alpha * 0.4f)
                    )
                )
            )
    )
}
