package com.zalmero.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.ui.theme.LocalAppColors

@Composable
fun ForecastBar(
    messages: List<String>,
    modifier: Modifier = Modifier
) {
    val appColors = LocalAppColors.current
    // This separator must match the one used to double the text below, so that both halves are
    // identical.
    val combinedText = messages.joinToString("     \u2022     ")
    // This holds half the measured width of the doubled text, which is the width of one copy with
    // its separator; the padding before the measurement is left out.
    var textWidth by remember { mutableFloatStateOf(0f) }

    val infiniteTransition = rememberInfiniteTransition(label = "scroll")
    // LinearEasing keeps the speed constant, and Restart jumps from -1 back to 0 each cycle.
    val scrollOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = -1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 15000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "scrollOffset"
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .background(appColors.dataBar)
            .clipToBounds(),
        contentAlignment = Alignment.CenterStart
    ) {
        // The width stays 0 until the first layout pass reports it, so the first frame draws at
        // offset 0. At scrollOffset 0 the first copy starts at the left edge, and at -1 the
        // second copy stands where the first began. With a 600 px copy, the text moves from 0 to
        // -600 over each 15 s cycle, then restarts on the same picture.
        val offset = (scrollOffset * textWidth).toInt()

        // The text is shown twice so the scroll loops seamlessly; half its width is one copy.
        Text(
            text = combinedText + "     \u2022     " + combinedText + "     \u2022     ",
            modifier = Modifier
                .offset { IntOffset(offset, 0) }
                .padding(horizontal = 16.dp)
                .onGloballyPositioned { textWidth = it.size.width.toFloat() / 2 },
            color = appColors.highlight,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
