package com.zalmero.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.WeatherGray
import kotlinx.coroutines.delay

@Composable
private fun OptionsButton(onClick: () -> Unit) {
    val colors = LocalAppColors.current
    // The clip comes before the background and clickable so both the fill and the ripple keep the
    // rounded corners. The vertical padding comes after clickable, so it stays inside the touch
    // area.
    Box(
        modifier = Modifier
            .padding(horizontal = 32.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.dataBar)
            .border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "OPTIONS",
            color = WeatherGray,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Medium,
            letterSpacing = 2.sp
        )
    }
}

// White full-screen flash: phase 0 fades in quickly, phase 1 fades out, then onComplete fires.
@Composable
private fun SolarFlareEffect(onComplete: () -> Unit) {
    var phase by remember { mutableStateOf(0) }

    // The duration is read from the current phase, so the switch to phase 1 retargets to 0f over
    // 500 ms.
    val alpha by animateFloatAsState(
        targetValue = if (phase == 0) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (phase == 0) 100 else 500
        ),
        finishedListener = {
            if (phase == 0) {
                phase = 1
            } else {
                onComplete()
            }
        },
        label = "solarFlareAlpha"
    )

    // animateFloatAsState starts at its first target, so alpha is already 1f and no fade-in runs
    // or finishes; this delay is what moves to phase 1 after 100 ms.
    LaunchedEffect(Unit) {
        delay(100)
        phase = 1
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White.copy(alpha = alpha))
    )
}
