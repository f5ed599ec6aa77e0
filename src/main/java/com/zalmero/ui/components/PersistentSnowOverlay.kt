package com.zalmero.ui.components

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun PersistentSnowOverlay(
    isEnabled: Boolean,
    intensity: Float = 0f,
    modifier: Modifier = Modifier
) {
    CommonPersistentSnowOverlay(
        isEnabled = isEnabled,
        intensity = intensity,
        modifier = modifier
    ) { snowflakes, animationProgress, snowAlpha, isCodeRed ->
        MatrixBitsCanvas(
            snowflakes = snowflakes,
            animationProgress = animationProgress,
            snowAlpha = snowAlpha,
            isCodeRed = isCodeRed,
            modifier = modifier
        )
    }
}

@Composable
private fun MatrixBitsCanvas(
    snowflakes: List<PersistentSnowflake>,
    animationProgress: Float,
    snowAlpha: Float,
    isCodeRed: Boolean,
    modifier: Modifier = Modifier
) {
    val dataChars = remember { listOf("0", "1") }

    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // The fixed factor makes text 42 px on every screen, whatever the display density.
        val density = 3f

        // MATRIX THEME: Red if isCodeRed, Green otherwise
        val colorHex = if (isCodeRed) "#FF0000" else "#00FF00"

        val textPaint = Paint().apply {
            color = Color.parseColor(colorHex)
            textSize = 14f * density
            typeface = Typeface.MONOSPACE
            isAntiAlias = true
            setShadowLayer(8f, 0f, 0f, Color.parseColor(colorHex))
        }

        val nativeCanvas = drawContext.canvas.nativeCanvas

        snowflakes.forEach { flake ->
            val progress = (animationProgress + flake.phase) % 1f
            // A bit travels 3 canvas heights (times speed) over one cycle; even the slowest (speed
            // 0.5) rises 1.5 heights, enough to go from its start below the bottom edge (at most
            // 1.3 heights down) to above the top.
            val fallDistance = 3f * h * progress * flake.speed
            // With driftSpeed 1 the sway completes one full sine period per cycle; the offset is
            // driftAmplitude times the canvas width.
            val sway = sin(2 * (flake.driftSpeed * progress * PI.toFloat())) * flake.driftAmplitude * w
            val x = flake.startX * w + sway

            // Bits start below the canvas and rise upwards
            val currentY = (flake.startY + 0.3f + 1.1f) * h - fallDistance

            // Skip bits outside the canvas (with a small margin)
            if (x > -20f && x < w + 20f && currentY > -20f && currentY < h + 20f) {

                // "Digital Glitch": drop opacity for some positions
                val seed = (flake.startX * 1000 + progress * 100).toInt()
                // About one seed in twenty is dimmed to 30%. A negative seed only matches when the
                // remainder is exactly 0.
                val glitchFactor = if (seed % 20 == 0) 0.3f else 1f

                // Example: snowAlpha 0.5 with a glitch gives 255 × 0.15 = 38.
                textPaint.alpha = (255 * (snowAlpha * glitchFactor)).toInt()

                // useCyan picks the glyph, not the colour: true draws "0", false draws "1".
                val char = if (flake.useCyan) dataChars[0] else dataChars[1]
                nativeCanvas.drawText(
                    char,
                    x,
                    currentY,
                    textPaint
                )
            }
        }
    }
}
