package com.zalmero.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// The lucky-eights flash effect: a gold "8" scaled and faded by a phase value that
// advances after a short delay; once the fade-out finishes the completion callback runs.
@Composable
private fun LuckyEightsEffect(onComplete: () -> Unit) {
    var phase by remember { mutableStateOf(0) }

    // Scale starts at its first target of 2 (160 sp), so nothing animates until phase changes. The
    // shrink to 0 over 500 ms then finishes with phase at 1, and that is what runs onComplete.
    val scale by animateFloatAsState(
        targetValue = if (phase == 0) 2f else 0f,
        animationSpec = tween(if (phase == 0) 300 else 500),
        label = "luckyScale",
        finishedListener = {
            if (phase == 0) phase = 1 else onComplete()
        },
    )

    // Alpha fades over the same 500 ms as the shrink, so the digit and the tint are both gone when
    // onComplete runs.
    val alpha by animateFloatAsState(
        targetValue = if (phase == 0) 1f else 0f,
        animationSpec = tween(500),
        label = "luckyAlpha",
    )

    // Keyed on Unit so the delay runs once per entry into composition, not again on each
    // animation-driven recomposition.
    LaunchedEffect(Unit) {
        delay(500)
        phase = 1
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFD700).copy(alpha = alpha * 0.3f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "8",
            color = Color(0xFFFFD700).copy(alpha = alpha),
            fontSize = (80 * scale).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
