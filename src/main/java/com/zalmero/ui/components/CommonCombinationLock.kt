package com.zalmero.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.audio.AudioPlayer
import com.zalmero.audio.SoundEffect
import com.zalmero.data.SecretsManager
import com.zalmero.model.WeatherType
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.emojiFont
import com.zalmero.ui.theme.getWeatherColor
import com.zalmero.ui.theme.WeatherOrange
import com.zalmero.ui.theme.WeatherYellow
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Combination lock decoder for common combination secrets.
 * User can set these secrets by cycling through weather icons to match target combinations.
 *
 * @param onSecretUnlocked Callback when a secret is successfully unlocked
 * @param onDefaultSequence Callback when default sequence is set (for state updates in parent)
 * @param modifier Modifier for the lock display
 */
@Composable
fun CommonCombinationLock(
    secretsManager: SecretsManager,
    onSecretUnlocked: (SecretsManager.Secret) -> Unit,
    onDefaultSequence: () -> Unit = {},
    audioPlayer: AudioPlayer? = null,
    isPurpleTheme: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Load persisted icon states or use default
    val iconStates = remember {
        // Read once per composition lifetime inside remember; later changes to the stored states
        // are not picked up here.
        val savedStates = secretsManager.loadIconStates()
        val initialStates = when (savedStates) {
            null -> SecretsManager.DEFAULT_ICON_SEQUENCE
            else -> savedStates
        }
        // Copied into a snapshot state list so single-element writes recompose the row and restart
        // the effect above.
        mutableStateListOf(*initialStates.toTypedArray())
    }
    var justUnlocked by remember { mutableStateOf(false) }
    var lastUnlockedSecret by remember { mutableStateOf<SecretsManager.Secret?>(null) }

    // Track if user has interacted with the lock (used to distinguish user resets from program init)
    var hasUserInteracted by remember { mutableStateOf(false) }

    // Check for unlock and save icon states whenever they change
    LaunchedEffect(iconStates.toList()) {
        // The key is a snapshot copy of the list, so the effect restarts on any element change;
        // reading the snapshot again here keeps the whole run working on one fixed sequence.
        val currentStates = iconStates.toList()
        // A change of icons ends the highlight of an earlier unlock, whose delay below the restart
        // has cancelled.
        justUnlocked = false

        // Always save icon states (for persistence across exits)
        secretsManager.saveIconStates(currentStates)

        // If default sequence, reset all progress to initial state
        // BUT only if user has interacted with the lock (not just app startup)
        when {
            // The default sequence is checked before the interaction flag so that returning to it
            // by hand resets progress, while the same sequence loaded at startup leaves progress
            // untouched.
            secretsManager.isDefaultSequence(currentStates) -> {
                when {
                    hasUserInteracted -> {
                        // User manually set to default → reset to initial state
                        secretsManager.resetAllProgress()
                        onDefaultSequence()
                    }
                }
                // Default sequences never reach the unlock check, even after user interaction, so
                // the default itself can never match a secret.
                return@LaunchedEffect // Skip unlock check for default sequences
            }
        }

        // If user hasn't interacted yet, skip unlock check
        // (prevents false unlocks from persisted states on app startup)
        when {
            // Persisted states are restored without user interaction, so without this guard a
            // saved winning sequence would unlock again on every launch.
            !hasUserInteracted -> return@LaunchedEffect
        }

        // Check for valid common combination
        val secret = secretsManager.checkCombination(currentStates)
        when {
            secret != null -> {
                // Only unlock and play sound if this secret wasn't unlocked before
                val wasAlreadyUnlocked = secretsManager.isSecretUnlocked(secret.id)
                when {
                    !wasAlreadyUnlocked -> {
                        secretsManager.unlockSecret(secret.id)
                        // Play unlock sound effect
                        audioPlayer?.playSound(SoundEffect.SECRET_UNLOCK)
                    }
                }
                // These run for every match, newly unlocked or not, so the parent callback can
                // fire more than once for the same secret.
                justUnlocked = true
                lastUnlockedSecret = secret
                onSecretUnlocked(secret)

                // The flag is cleared after 2000 ms, or at once by the next run if an icon changes
                // first.
                delay(2000)
                justUnlocked = false
            }
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each callback captures its own index and the weatherType from this composition; the
        // modulo wraps the entries list both ways, e.g. with 6 entries index 0 goes up to 5 and 5
        // goes down to 0.
        iconStates.forEachIndexed { index, weatherType ->
            LockIcon(
                weatherType = weatherType,
                isUnlocking = justUnlocked,
                isPurpleTheme = isPurpleTheme,
                onCycleUp = {
                    hasUserInteracted = true
                    val types = WeatherType.entries
                    val currentIndex = types.indexOf(weatherType)
                    val prevIndex = (currentIndex - 1 + types.size) % types.size
                    iconStates[index] = types[prevIndex]
                },
                onCycleDown = {
                    hasUserInteracted = true
                    val types = WeatherType.entries
                    val currentIndex = types.indexOf(weatherType)
                    iconStates[index] = types[(currentIndex + 1) % types.size]
                }
            )
        }
    }
}

@Composable
private fun LockIcon(
    weatherType: WeatherType,
    isUnlocking: Boolean,
    isPurpleTheme: Boolean,
    onCycleUp: () -> Unit,
    onCycleDown: () -> Unit
) {
    val appColors = LocalAppColors.current
    // Halo effects apply to the purple theme and the other special themes
    val isSpecialTheme = isPurpleTheme || appColors.isZombieTheme || appColors.isCodeFallTheme || appColors.isInvertedTheme || appColors.isWinterTheme || appColors.isCodeRedTheme
    val iconSize = 52.dp
    val fontSize = 32.sp
    val density = LocalDensity.current
    val iconSizePx = with(density) { iconSize.toPx() }

    // Drum roll drag state (vertical dragging through icon stack)
    var dragOffset by remember { mutableFloatStateOf(0f) }
    var isDragging by remember { mutableStateOf(false) }
    // The drag detector calls the latest callbacks, so the step that recomposes with new ones does
    // not restart it in the middle of a drag.
    val currentOnCycleUp by rememberUpdatedState(onCycleUp)
    val currentOnCycleDown by rememberUpdatedState(onCycleDown)

    // Animate drum with spring for smooth settling
    val animatedOffset by animateFloatAsState(
        targetValue = if (isDragging) dragOffset else 0f,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 10000f),
        label = "drumOffset"
    )

    val scale by animateFloatAsState(
        targetValue = if (isUnlocking) 1.2f else 1.0f,
        animationSpec = tween(durationMillis = 150),
        label = "lockIconScale"
    )

    val borderColor by animateColorAsState(
        targetValue = if (isUnlocking) WeatherYellow else Color.Transparent,
        animationSpec = tween(durationMillis = 300),
        label = "lockIconBorder"
    )

    val backgroundColor by animateColorAsState(
        targetValue = if (isUnlocking) WeatherOrange.copy(alpha = 0.3f) else Color.Transparent,
        animationSpec = tween(durationMillis = 300),
        label = "lockIconBg"
    )

    // Calculate prev/next types in the cycle for drag preview
    val types = WeatherType.entries
    // If weatherType is missing from entries, indexOf gives -1; the prev formula then yields size
    // - 2 and next yields 0, so both stay in range.
    val currentIndex = types.indexOf(weatherType)
    val prevType = types[(currentIndex - 1 + types.size) % types.size]
    val nextType = types[(currentIndex + 1) % types.size]

    Box(
        modifier = Modifier
            .size(iconSize)
            .scale(scale)
            .clipToBounds() // Clip the drum peeking icons
            .background(backgroundColor)
            .border(
                when {
                    // The border width drops to zero when not unlocking, so the fading border
                    // colour only shows while the icon is in its unlocking state.
                    isUnlocking -> 2.dp
                    else -> 0.dp
                },
                borderColor
            )
            .semantics {
                contentDescription = "Combination icon: ${weatherType.name.lowercase()}. " +
                    "Tap or drag to cycle."
            }
            .pointerInput(onCycleDown) {
                // Tap = next icon (standard behavior)
                detectTapGestures(
                    onTap = { _ -> onCycleDown() }
                )
            }
            .pointerInput(Unit) {
                // Drag = roll drum through icons
                detectVerticalDragGestures(
                    onDragStart = { _ -> isDragging = true },
                    onDragEnd = {
                        isDragging = false
                        dragOffset = 0f
                    },
                    onDragCancel = {
                        isDragging = false
                        dragOffset = 0f
                    },
                    onVerticalDrag = { change, dragAmount ->
                        dragOffset += dragAmount

                        // Check if drum has rolled enough to advance
                        when {
                            // Half an icon height is the step threshold: with a 52 dp icon at
                            // density 2, dragging past 52 px advances once. The offset is zeroed
                            // after each step so a long drag steps repeatedly.
                            dragOffset > iconSizePx * 0.5f -> {
                                // Rolling down = next (forward)
                                currentOnCycleDown()
                                dragOffset = 0f
                            }
                            dragOffset < -iconSizePx * 0.5f -> {
                                // Rolling up = previous (backward)
                                currentOnCycleUp()
                                dragOffset = 0f
                            }
                        }

                        change.consume()
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        val prevColor = appColors.getWeatherColor(prevType)
        val currentColor = appColors.getWeatherColor(weatherType)
        val nextColor = appColors.getWeatherColor(nextType)

        // Rolling drum effect - 3 icons stacked
        // Offsets for prev (top), current (center), next (bottom)
        Box(
            modifier = Modifier
                .offset { IntOffset(0, (animatedOffset - iconSizePx).roundToInt()) }
                .then(
                    // Subtle colored halo behind icons for special themes
                    if (isSpecialTheme) {
                        // Two circles per icon form the halo: a denser inner disc and a wider,
                        // fainter outer ring. The neighbouring icons use lower alpha than the
                        // centre one so the current icon stands out.
                        Modifier.drawBehind {
                            drawCircle(
                                color = prevColor.copy(alpha = 0.85f),
                                radius = size.minDimension * 0.5f,
                                center = Offset(size.width / 2, size.height / 2)
                            )
                            drawCircle(
                                color = prevColor.copy(alpha = 0.5f),
                                radius = size.minDimension * 0.6f,
                                center = Offset(size.width / 2, size.height / 2)
                            )
                        }
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = prevType.icon,
                fontSize = fontSize,
                fontFamily = emojiFont,
                modifier = if (isSpecialTheme) {
                    // Offscreen compositing draws the emoji in its own layer so its blending stays
                    // separate from the halo drawn behind it.
                    Modifier
                        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                        .drawWithContent {
                            drawContent()
                        }
                } else {
                    Modifier
                }
            )
        }

        Box(
            modifier = Modifier
                .offset { IntOffset(0, animatedOffset.roundToInt()) }
                .then(
                    if (isSpecialTheme) {
                        Modifier.drawBehind {
                            drawCircle(
                                color = currentColor,
                                radius = size.minDimension * 0.55f,
                                center = Offset(size.width / 2, size.height / 2)
                            )
                            drawCircle(
                                color = currentColor.copy(alpha = 0.6f),
                                radius = size.minDimension * 0.65f,
                                center = Offset(size.width / 2, size.height / 2)
                            )
                        }
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = weatherType.icon,
                fontSize = fontSize,
                fontFamily = emojiFont,
                modifier = if (isSpecialTheme) {
                    Modifier
                        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                        .drawWithContent {
                            drawContent()
                        }
                } else {
                    Modifier
                }
            )
        }

        Box(
            modifier = Modifier
                .offset { IntOffset(0, (animatedOffset + iconSizePx).roundToInt()) }
                .then(
                    if (isSpecialTheme) {
                        Modifier.drawBehind {
                            drawCircle(
                                color = nextColor.copy(alpha = 0.85f),
                                radius = size.minDimension * 0.5f,
                                center = Offset(size.width / 2, size.height / 2)
                            )
                            drawCircle(
                                color = nextColor.copy(alpha = 0.5f),
                                radius = size.minDimension * 0.6f,
                                center = Offset(size.width / 2, size.height / 2)
                            )
                        }
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = nextType.icon,
                fontSize = fontSize,
                fontFamily = emojiFont,
                modifier = if (isSpecialTheme) {
                    Modifier
                        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                        .drawWithContent {
                            drawContent()
                        }
                } else {
                    Modifier
                }
            )
        }
    }
}

/**
 * Hint display showing how close user is to a valid combination.
 * @param matchCount Number of correctly matching positions
 */
@Composable
fun CombinationHint(
    matchCount: Int,
    modifier: Modifier = Modifier
) {
    when {
        // Nothing is shown below five matching positions.
        matchCount >= 5 -> {
            // Alpha rises by 0.2 per match above four, e.g. 6 matches give 0.4, and the background
            // then uses 40% of that, so 6 matches draw yellow at alpha 0.16.
            val alpha by animateFloatAsState(
                targetValue = 0.2f * (matchCount - 4), // 0.2, 0.4, 0.6 for 5, 6, 7
                label = "hintAlpha"
            )

            Box(
                modifier = modifier
                    .background(WeatherYellow.copy(alpha = alpha * 0.4f))
            )
        }
    }
}
