/*
 * Draws one cell of a match grid as a square Compose box holding the weather emoji, with an
 * optional badge in the corner for special cells. The cell's flags drive a set of animations.
 * Swap, drop and drag movements are added into one pixel offset, and tap, match and hint effects
 * multiply into one scale. Drag gestures are only reported up through the callbacks. The caller is
 * expected to add up the movement and pass it back as dragOffsetX/Y. A group of special themes
 * turns off the default gradient and border, draws a coloured halo behind the emoji, and
 * highlights only matched or selected cells.
 */
package com.zalmero.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.model.GridCell
import com.zalmero.model.SpecialType
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.emojiFont
import com.zalmero.ui.theme.getWeatherColor
import kotlin.math.roundToInt

/**
 * swapOffsetX/Y are counted in cells and multiplied by cellSizePx + spacingPx, while dragOffsetX/Y
 * are used as raw pixels. With cellSizePx and spacingPx left at 0, the swap and drop animations
 * never move the cell.
 */
@Composable
fun WeatherIcon(
    cell: GridCell,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    swapOffsetX: Float = 0f,
    swapOffsetY: Float = 0f,
    cellSizePx: Float = 0f,
    cellSizeDp: Dp = 40.dp,
    spacingPx: Float = 0f,
    // Drag-related parameters
    dragOffsetX: Float = 0f,
    dragOffsetY: Float = 0f,
    isDragging: Boolean = false,
    isHinted: Boolean = false,
    isPurpleTheme: Boolean = false,
    onDragStart: () -> Unit = {},
    onDrag: (Offset) -> Unit = {},
    onDragEnd: () -> Unit = {}
) {
    // Get all theme colors
    val colors = LocalAppColors.current
    
    // Calculate sizes based on cell size
    val iconFontSize = (cellSizeDp.value * 0.65f).sp
    // Both text sizes scale with the cell. For the default 40.dp cell the emoji is 26.sp and the
    // badge is 12.sp.
    val indicatorFontSize = (cellSizeDp.value * 0.3f).sp
    
    // Hint pulse animation
    val infiniteTransition = rememberInfiniteTransition(label = "hintPulse")
    // The pulse runs all the time, going from 0.8 to 1.2 and back every 600 ms each way. Its value
    // is used only while isHinted is true.
    val hintPulse by infiniteTransition.animateFloat(
        initialValue = 0.8f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(600),
            repeatMode = RepeatMode.Reverse
        ),
        label = "hintPulseAnim"
    )
    
    
    // Tap animation
    val tapScale by animateFloatAsState(
        targetValue = if (cell.isSelected) 1.15f else 1f,
        animationSpec = tween(150),
        label = "iconScale"
    )
    
    // Match pop animation
    val matchScale by animateFloatAsState(
        targetValue = if (cell.isMatched) 0f else 1f,
        animationSpec = tween(250, easing = FastOutSlowInEasing),
        label = "matchScale"
    )
    
    // The fade takes 200 ms, so the cell is already invisible before the 250 ms shrink to zero
    // ends. The glow below reaches 30 px within 150 ms.
    val matchAlpha by animateFloatAsState(
        targetValue = if (cell.isMatched) 0f else 1f,
        animationSpec = tween(200),
        label = "matchAlpha"
    )
    
    // Glow effect for match
    val matchGlow by animateFloatAsState(
        targetValue = if (cell.isMatched) 30f else 0f,
        animationSpec = tween(150),
        label = "matchGlow"
    )
    
    // Swap animation - reset to 0 when no swap happening
    val animatedOffsetX by animateFloatAsState(
        targetValue = (cellSizePx + spacingPx) * swapOffsetX,
        animationSpec = tween(200),
        label = "swapOffsetX"
    )
    
    // Example: swapOffsetY = -1, cellSizePx = 100 and spacingPx = 8 give a target of -108 px, a
    // slide one row up over 200 ms. When the swap is cleared the target goes back to 0 and the
    // cell slides home.
    val animatedOffsetY by animateFloatAsState(
        targetValue = (cellSizePx + spacingPx) * swapOffsetY,
        animationSpec = tween(200),
        label = "swapOffsetY"
    )
    
    // Drop animation for cascading cells
    // Start at -dropDistance (above position) and animate to 0
    val dropAnimationTarget = remember(cell.id) { 
        // This is keyed on cell.id, so the start value is computed only once per cell identity. A
        // dropping cell starts dropDistance cells above its slot, and every other cell starts at
        // 0.
        mutableFloatStateOf(if (cell.isDropping && cell.dropDistance > 0) -cell.dropDistance.toFloat() else 0f)
    }
    // After the first composition the target is moved to 0. animateFloatAsState took the negative
    // start as its first value, so this change gives it a real distance to animate over. Only a
    // new cell.id restarts this. A cell that keeps its id but gets new drop fields does not slide
    // again.
    LaunchedEffect(cell.id) {
        if (cell.isDropping && cell.dropDistance > 0) {
            // Trigger the animation to slide down to 0
            dropAnimationTarget.floatValue = 0f
        }
    }
    // Reading floatValue during composition subscribes to the state, so setting it in the effect
    // above causes a recomposition.
    val drop = dropAnimationTarget.floatValue
    
    // Example: dropDistance = 2, cellSizePx = 100 and spacingPx = 8 start the cell at -216 px and
    // ease it down to 0 over 350 ms.
    val animatedDropOffset by animateFloatAsState(
        targetValue = drop * (cellSizePx + spacingPx),
        animationSpec = tween(350, easing = FastOutSlowInEasing),
        label = "dropSlide"
    )
    
    // Combine all offsets
    val isSwapping = swapOffsetX != 0f || swapOffsetY != 0f
    // Drag offsets are added without animation, so the cell follows the finger at once.
    val totalOffsetX = animatedOffsetX + dragOffsetX
    // Drops only ever move the cell vertically, so the drop offset adds only to Y.
    val totalOffsetY = animatedOffsetY + animatedDropOffset + dragOffsetY
    
    // Apply hint scale when hinted
    val hintScale = if (isHinted) hintPulse else 1f
    // Example: a selected, hinted cell gets 1.15 × 1 × pulse. While dragging, a fixed 1.1 replaces
    // the pulse. A matched cell's matchScale falls to 0, which collapses the whole product.
    val combinedScale = tapScale * matchScale * (if (isDragging) 1.1f else hintScale)
    
    // Modifier order matters here. Offset, scale and alpha come before the clip, background and
    // border, so all of them move, grow and fade together. The glow is drawn before the clip so it
    // can spread past the rounded edges. A raised zIndex keeps moving or highlighted cells drawn
    // above their neighbours.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            // Higher z-index for swapping, matching, dropping, dragging, OR hinted cells
            .zIndex(if (isSwapping || cell.isMatched || cell.isDropping || isDragging || isHinted) 2f else 0f)
            .offset { 
                // The combined offsets are rounded to whole pixels.
                IntOffset(
                    totalOffsetX.roundToInt(),
                    totalOffsetY.roundToInt()
                )
            }
            .scale(combinedScale)
            .alpha(matchAlpha)
            .pointerInput(Unit) {
                // The key is Unit, so the detector stays alive for the life of the composable. A
                // cancelled drag also calls onDragEnd, so the caller always gets one end signal.
                // onDrag passes only the change for each event, not the running total.
                detectDragGestures(
                    onDragStart = { onDragStart() },
                    onDragEnd = { onDragEnd() },
                    onDragCancel = { onDragEnd() },
                    onDrag = { _, dragAmount -> onDrag(dragAmount) }
                )
            }
            .drawBehind {
                // Outer glow for match
                if (matchGlow > 0) {
                    // Example: for a 100 px cell the radius grows from 50 to 80 px, using the
                    // highlight colour at 60% alpha.
                    drawCircle(
                        color = colors.highlight.copy(alpha = 0.6f),
                        radius = size.minDimension / 2 + matchGlow,
                        center = Offset(size.width / 2, size.height / 2)
                    )
                }
            }
            .clip(RoundedCornerShape(8.dp))
            .then(
                // Use gradient for most themes; special themes only get a background on matched or selected cells
                if (isPurpleTheme || colors.isZombieTheme || colors.isCodeFallTheme || colors.isInvertedTheme || colors.isWinterTheme || colors.isCodeRedTheme) {
                    // Special backgrounds for special themes, otherwise no background
                    if (cell.isMatched) {
                        // In special themes a matched cell wins over a selected one. Hinted,
                        // special and plain cells get no background at all.
                        Modifier.background(
                            Brush.verticalGradient(listOf(colors.highlight, colors.accent))
                        )
                    } else if (cell.isSelected) {
                        Modifier.background(
                            Brush.verticalGradient(
                                listOf(
                                    colors.accent.copy(alpha = 0.5f),
                                    colors.accentDark.copy(alpha = 0.5f)
                                )
                            )
                        )
                    } else {
                        Modifier
                    }
                } else {
                    // The order of the when sets the priority: matched, then hinted, then special,
                    // then selected, then plain. So a selected special cell still shows the
                    // special gradient.
                    Modifier.background(
                        Brush.verticalGradient(
                            when {
                                cell.isMatched -> listOf(colors.highlight, colors.accent)
                                isHinted -> listOf(colors.accentLight, colors.accent)
                                cell.isSpecial -> listOf(colors.highlight, colors.accent)
                                cell.isSelected -> listOf(colors.accent, colors.accentDark)
                                else -> listOf(colors.gridCell, colors.backgroundDark)
                            }
                        )
                    )
                }
            )
            .then(
                // Use solid borders for most themes; special themes only get a border on matched or selected cells
                if (isPurpleTheme || colors.isZombieTheme || colors.isCodeFallTheme || colors.isInvertedTheme || colors.isWinterTheme || colors.isCodeRedTheme) {
                    // In special themes a hinted cell gets no border. Only matched or selected
                    // cells are outlined.
                    if (cell.isMatched || cell.isSelected) {
                        Modifier.border(
                            width = 3.dp,
                            color = colors.highlight,
                            shape = RoundedCornerShape(8.dp)
                        )
                    } else {
                        Modifier
                    }
                } else {
                    // Show highlighted border when hinted (thicker and brighter)
                    val borderWidth = when {
                        // Hinted, selected and matched cells all get a 3.dp border in the
                        // highlight colour. Every other cell gets 1.dp in gridBorder.
                        isHinted -> 3.dp
                        cell.isSelected || cell.isMatched -> 3.dp
                        else -> 1.dp
                    }
                    val borderColor = when {
                        isHinted -> colors.highlight
                        cell.isMatched -> colors.highlight
                        cell.isSelected -> colors.highlight
                        else -> colors.gridBorder
                    }
                    Modifier.border(
                        width = borderWidth,
                        color = borderColor,
                        shape = RoundedCornerShape(8.dp)
                    )
                }
            )
            .clickable(onClick = onClick)
            .padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        // The weather colour is looked up for every theme but is used only by the special-theme
        // halo below.
        val weatherColor = colors.getWeatherColor(cell.weatherType)
        // Draw glow using drawBehind - only for the special themes
        Box(
            modifier = Modifier.drawBehind {
                if (isPurpleTheme || colors.isZombieTheme || colors.isCodeFallTheme || colors.isInvertedTheme || colors.isWinterTheme || colors.isCodeRedTheme) {
                    // The core circle's diameter is 1.1 times the smaller side, so it spills
                    // slightly past the inner box. The 0.65 halo is drawn after it at 60% alpha,
                    // so it also tints over the core.
                    val baseRadius = size.minDimension * 0.55f
                    // Solid core
                    drawCircle(
                        color = weatherColor,
                        radius = baseRadius,
                        center = Offset(size.width / 2, size.height / 2)
                    )
                    // Wider translucent halo
                    drawCircle(
                        color = weatherColor.copy(alpha = 0.6f),
                        radius = size.minDimension * 0.65f,
                        center = Offset(size.width / 2, size.height / 2)
                    )
                }
            },
            contentAlignment = Alignment.Center
        ) {
            // In special themes the emoji is drawn into its own offscreen layer and then
            // composited over the halo. The drawWithContent block only draws the content,
            // unchanged.
            Text(
                text = cell.weatherType.icon,
                fontSize = iconFontSize,
                fontFamily = emojiFont,
                modifier = if (isPurpleTheme || colors.isZombieTheme || colors.isCodeFallTheme || colors.isInvertedTheme || colors.isWinterTheme || colors.isCodeRedTheme) {
                    // Render the emoji in its own offscreen layer for the special themes
                    Modifier
                        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                        .drawWithContent {
                            drawContent()
                        }
                } else Modifier
            )
        }
        
        // Special cell indicator
        if (cell.isSpecial) {
            // The badge appears only when isSpecial is true. A special cell whose type is NONE
            // still shows nothing, because SpecialIndicator draws nothing for it.
            SpecialIndicator(
                specialType = cell.specialType,
                fontSize = indicatorFontSize,
                emojiFont = emojiFont
            )
        }
    }
}

/**
 * Picks a badge symbol for the special type and places it in the top-right corner of the cell's
 * padded area, using the same emoji font as the main icon.
 */
@Composable
private fun SpecialIndicator(
    specialType: SpecialType,
    fontSize: androidx.compose.ui.unit.TextUnit,
    emojiFont: androidx.compose.ui.text.font.FontFamily?
) {
    val indicator = when (specialType) {
        SpecialType.STORM_CELL -> "⚡"
        SpecialType.TORNADO -> "🌪️"
        SpecialType.LIGHTNING -> "✨"
        SpecialType.NONE -> ""
    }
    
    // NONE maps to an empty string, so in that case no box is added to the layout.
    if (indicator.isNotEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopEnd
        ) {
            // The full-size box uses the parent's 4.dp padding, so the badge sits just inside the
            // border.
            Text(
                text = indicator,
                fontSize = fontSize,
                fontFamily = emojiFont
            )
        }
    }
}
