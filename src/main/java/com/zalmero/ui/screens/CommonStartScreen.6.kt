package com.zalmero.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay

// Day/night effect of the start screen: a colour that steps through three phases,
// then reports completion.
@Composable
private fun DayNightEffect(onComplete: () -> Unit) {
    var phase by remember { mutableStateOf(0) }
    val targetColor = when (phase) {
        0 -> Color(0xFFFFD700)
        1 -> Color(0xFF191970)
        2 -> Color(0xFFFFD700)
        else -> Color.Transparent
    }

    // onComplete fires only when an animation finishes while phase is already 3, which is the fade
    // toward Transparent.
    val animatedColor by animateColorAsState(
        targetValue = targetColor,
        animationSpec = tween(durationMillis = 200),
        label = "dayNightColor",
        finishedListener = {
            if (phase < 3) phase++ else onComplete()
        }
    )

    // Runs once when the effect enters composition. Each 200 ms delay matches the tween length, so
    // every phase gets one full colour transition before the next target.
    LaunchedEffect(Unit) {
        delay(200)
        phase = 1
        delay(200)
        phase = 2
        delay(200)
        phase = 3
    }

    // From phase 3 the alpha is 0, so the box draws nothing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(animatedColor.copy(alpha = if (phase < 3) 0.6f else 0f))
    )
}
