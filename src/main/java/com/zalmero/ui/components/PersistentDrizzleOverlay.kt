package com.zalmero.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas

/**
 * Persistent drizzle overlay that renders the rain as falling matrix characters.
 *
 * On code red days the characters are drawn in red, otherwise in green.
 */
@Composable
fun PersistentDrizzleOverlay(
    isEnabled: Boolean,
    intensity: Float = 0.0f,
    modifier: Modifier = Modifier
) {
    // The same modifier is also passed to the canvas.
    CommonPersistentDrizzleOverlay(
        isEnabled = isEnabled,
        intensity = intensity,
        modifier = modifier
    ) { raindrops, animationProgress, rainAlpha, isCodeRed ->
        MatrixRainCanvas(
            raindrops = raindrops,
            animationProgress = animationProgress,
            rainAlpha = rainAlpha,
            isCodeRed = isCodeRed,
            modifier = modifier
        )
    }
}

/**
 * Draws matrix rain on a canvas, with a fading trail behind each lead character
 */
@Composable
private fun MatrixRainCanvas(
    raindrops: List<PersistentRaindrop>,
    animationProgress: Float,
    rainAlpha: Float,
    isCodeRed: Boolean,
    modifier: Modifier = Modifier
) {
    // Matrix character set
    val matrixChars = remember {
        listOf(
            "0", "1",
            "ア", "イ", "ウ", "エ", "オ", "カ", "キ", "ク", "ケ", "コ",
            "サ", "シ", "ス", "セ", "ソ", "タ", "チ", "ツ", "テ", "ト",
            "ナ", "ニ"
        )
    }
    
    Canvas(modifier = modifier.fillMaxSize()) {
        val screenWidth = size.width
        val screenHeight = size.height
        // A fixed scale factor stands in for display density, so text size does not follow the
        // device.
        val density = 3f
        
        val headColor = if (isCodeRed) "#FF0000" else "#00FF00"
        val trailColor = if (isCodeRed) "#AA0000" else "#00AA00"
        
        val headPaint = Paint().apply {
            color = android.graphics.Color.parseColor(headColor)
            textSize = 16f * density
            typeface = android.graphics.Typeface.MONOSPACE
            isAntiAlias = true
            // The shadow uses the head colour at zero offset, giving a glow rather than a drop
            // shadow.
            setShadowLayer(8f, 0f, 0f, android.graphics.Color.parseColor(headColor))
        }
        
        val trailPaint = Paint().apply {
            color = android.graphics.Color.parseColor(trailColor)
            textSize = 16f * density
            typeface = android.graphics.Typeface.MONOSPACE
            isAntiAlias = true
        }
        
        // Rows are spaced at 1.2 times the text size, 57.6px at the fixed density of 3.
        val characterHeight = headPaint.textSize * 1.2f
        val trailLength = 8 // Number of trail characters
        
        drawContext.canvas.let { canvas ->
            raindrops.forEach { raindrop ->
                val timeOffset = (animationProgress + raindrop.phase) % 1f
                // The 2.5 factor lets a drop travel past the bottom edge so its trail can clear
                // the screen: the slowest drop (speed 0.7) from the highest start (-0.29) ends
                // 1.46 heights down. With speed 1 and timeOffset 0.5 on a 2000px screen the head
                // moves 2500px.
                val fallDistance = timeOffset * screenHeight * 2.5f * raindrop.speed
                
                val x = screenWidth * raindrop.startX
                val headY = (screenHeight * raindrop.startY) + fallDistance
                
                // Only draw if visible on screen
                if (x > -20f && x < screenWidth + 20f && headY > -characterHeight * trailLength && headY < screenHeight + 50f) {
                    
                    // Draw trail characters (behind the head)
                    for (i in 1 until trailLength) {
                        // Alpha falls linearly with distance from the head: with trailLength 8,
                        // i=1 keeps 7/8 of rainAlpha and i=7 keeps 1/8.
                        val trailAlpha = (1f - (i.toFloat() / trailLength)) * rainAlpha
                        val trailY = headY - (i * characterHeight)
                        
                        // The trail is drawn before the head so the head paints on top where they
                        // overlap.
                        if (trailY > 0f && trailY < screenHeight) {
                            trailPaint.alpha = (255 * trailAlpha).toInt()
                            // Characters depend only on startX and trail position, so each column
                            // shows a fixed string rather than flickering; startX 0.37 gives base
                            // 37, so the head is 37 % 24 = 13 and trail i=1 is 14.
                            val trailCharIndex = ((raindrop.startX * 100).toInt() + i) % matrixChars.size
                            
                            canvas.nativeCanvas.drawText(
                                matrixChars[trailCharIndex],
                                x,
                                trailY,
                                trailPaint
                            )
                        }
                    }
                    
                    // Draw the bright head character
                    if (headY > 0f && headY < screenHeight) {
                        headPaint.alpha = (255 * rainAlpha).toInt()
                        val headCharIndex = (raindrop.startX * 100).toInt() % matrixChars.size
                        
                        canvas.nativeCanvas.drawText(
                            matrixChars[headCharIndex],
                            x,
                            headY,
                            headPaint
                        )
                    }
                }
            }
        }
    }
}
