/*
 * Renders a scrolling hidden screen that records an unlock and plays its own music track on entry,
 * then lays out a header, a terminal panel, credits, rotating quotes, fixed statistics and a back
 * button. Local state drives three tap-based behaviours. Eight taps on the title reveal a message
 * and briefly flicker it. Holding the terminal panel swaps in ASCII art. Every seventh tap on the
 * welcome line calls onNavigateToVirus. A background coroutine cycles quotes while the screen is
 * composed, and leaving composition restores the normal music.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmero.audio.AudioPlayer
import com.zalmero.data.SecretsManager
import com.zalmero.ui.theme.LocalAppColors
import kotlinx.coroutines.delay

/**
 * Hidden easter egg screen - Developer credits and secret stats.
 */
@Composable
fun CommonDeveloperRoomScreen(
    onBack: () -> Unit,
    audioPlayer: AudioPlayer? = null,
    secretsManager: SecretsManager? = null,
    onNavigateToVirus: () -> Unit = {}
) {
    // Play mini-game music when entering
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into composition and not on recomposition.
        // The unlock is recorded before the set of unlocks is read back on the next line.
        secretsManager?.unlockThirdLayer("dev_room_track")
        // With no secretsManager the player receives an empty set; with no audioPlayer these calls
        // and the later resume all do nothing.
        audioPlayer?.setUnlockedHiddenTracks(secretsManager?.getThirdLayerUnlocks() ?: emptySet())
        audioPlayer?.playMiniGameTrack("dev_room_track")
        // Runs when the screen leaves composition, so returning or navigating away always hands
        // playback back to the normal music.
        onDispose {
            audioPlayer?.resumeNormalMusic()
        }
    }
    val colors = LocalAppColors.current
    // Counts taps on the title and is never reset, so every tap from the eighth on restarts the
    // reveal effect below.
    var tapCount by remember { mutableIntStateOf(0) }
    // Set once the tap threshold is reached and never cleared here, so the message stays visible
    // until the screen is left.
    var showSecretMessage by remember { mutableStateOf(false) }
    // True only during the three-second window after a qualifying tap, and gates whether
    // glitchAlpha is applied.
    var glitchText by remember { mutableStateOf(false) }
    // Index into quotes. It must stay below quotes.size, which the modulo in the rotation loop
    // guarantees.
    var currentQuote by remember { mutableIntStateOf(0) }

    // Easter egg: Claude terminal and welcome message
    var welcomeTapCount by remember { mutableIntStateOf(0) }
    // Written by the press gesture on the terminal panel, and selects both the panel border colour
    // and which content the panel shows.
    var isTerminalPressed by remember { mutableStateOf(false) }

    // ASCII art
    val claudeAsciiArt = """
 ▐▛███▜▌   Claude Code
▝▜█████▛▘  Opus 4.5
  ▘▘ ▝▝    ~\DevRoom

──────────────────────────
❯ Hello, developer!

  ? for secrets
    """.trimIndent()

    // State for scrolling
    val scrollState = rememberScrollState()

    // Six entries, rebuilt on each recomposition. Only their count matters to the rotation
    // arithmetic.
    val quotes = listOf(
        "\"The weather is always there, even when you don't see it.\"",
        "\"Every storm runs out of rain.\"",
        "\"Sunshine is delicious, rain is refreshing...\"",
        "\"There is no such thing as bad weather, only different kinds of good weather.\"",
        "\"The 8s know all. The 8s see all.\"",
        "\"You found the hidden layer. Congratulations.\""
    )

    // Auto-rotate quotes every 5 seconds
    LaunchedEffect(Unit) {
        // The loop ends only when the coroutine is cancelled, which happens when the screen leaves
        // composition while suspended in delay.
        while (true) {
            delay(5000)
            // Wraps back to the first quote after the last: with six quotes, index 5 becomes (5 +
            // 1) % 6 = 0.
            currentQuote = (currentQuote + 1) % quotes.size
        }
    }

    // Animated glitch effect
    val infiniteTransition = rememberInfiniteTransition(label = "glitch")
    // Runs continuously, moving alpha linearly from 1 to 0.7 over 100 ms and back again. Readers
    // apply it only while glitchText is true and otherwise use 1, so the flicker shows only after
    // the reveal.
    val glitchAlpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(
            animation = tween(100, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glitchAlpha"
    )

    // Trigger secret message after 8 taps on title
    LaunchedEffect(tapCount) {
        // The effect restarts on every change of tapCount. A tap during the delay cancels the
        // pending reset and starts a fresh three seconds, so the flicker ends three seconds after
        // the last tap. Below eight taps nothing happens.
        if (tapCount >= 8) {
            showSecretMessage = true
            glitchText = true
            // Cancellable, so leaving the screen mid-delay skips the reset, which is harmless
            // because the state is discarded with the composition.
            delay(3000)
            glitchText = false
        }
    }

    // Standard AppColors
    val backgroundColor = colors.backgroundDark
    val cardColor = colors.dataBar
    val cardBorder = colors.gridBorder
    val textSecondary = colors.textSecondary
    val highlight = colors.highlight
    val accent = colors.accent

    // The vertical gradient runs from the theme background through a fixed dark colour and back,
    // filling the whole screen behind the scrolling column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        backgroundColor,
                        Color(0xFF0A0A15), // Slightly different dark
                        backgroundColor
                    )
                )
            )
    ) {
        // Padding is applied before verticalScroll, so the 16 dp inset stays fixed while the
        // content scrolls inside it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(32.dp))

            // Header
            Text(
                text = "[ ACCESS GRANTED ]",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF00FF00).copy(alpha = if (glitchText) glitchAlpha else 1f),
                letterSpacing = 4.sp,
                fontFamily = FontFamily.Monospace
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Main title with click easter egg
            Text(
                text = "DEVELOPER ROOM",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
                color = highlight,
                letterSpacing = 2.sp,
                modifier = Modifier.clickable { tapCount++ }
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Terminal-style info panel - shows Claude ASCII art while pressed
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF0A0A15))
                    .border(
                        1.dp,
                        if (isTerminalPressed) accent else Color(0xFF00FF00).copy(alpha = 0.5f),
                        RoundedCornerShape(8.dp)
                    )
                    .pointerInput(Unit) {
                        // onPress sets the flag, suspends in tryAwaitRelease until the pointer is
                        // lifted or the gesture is cancelled, then clears it. Either outcome
                        // restores the normal panel. The pointerInput key is Unit, so this handler
                        // is installed once and not rebuilt on recomposition.
                        detectTapGestures(
                            onPress = {
                                isTerminalPressed = true
                                tryAwaitRelease()
                                isTerminalPressed = false
                            }
                        )
                    }
                    .padding(16.dp)
            ) {
                // While pressed, the normal column is removed from composition, so the welcome
                // line cannot be tapped during a press.
                if (isTerminalPressed) {
                    // Show Claude ASCII art while pressed
                    Text(
                        text = claudeAsciiArt,
                        style = MaterialTheme.typography.bodySmall,
                        color = accent,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 14.sp
                    )
                } else {
                    // Normal terminal style info
                    Column(horizontalAlignment = Alignment.Start) {
                        // These lines use TerminalLine's default green, while the welcome line
                        // below uses the highlight colour.
                        TerminalLine("> SYSTEM STATUS: OPERATIONAL")
                        TerminalLine("> SECRET LAYER: UNLOCKED")
                        TerminalLine("> USER CLEARANCE: MAXIMUM")
                        Spacer(modifier = Modifier.height(8.dp))
                        // Easter egg: Welcome message - 7 taps trigger onNavigateToVirus
                        Text(
                            text = "> WELCOME, STORM CHASER",
                            style = MaterialTheme.typography.bodySmall,
                            color = highlight,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier
                                .padding(vertical = 2.dp)
                                .clickable {
                                    // The count lives outside this branch, so it survives the
                                    // panel swapping to ASCII art and back during a press.
                                    welcomeTapCount++
                                    if (welcomeTapCount >= 7) {
                                        // Resetting before navigating makes the callback fire on
                                        // the 7th, 14th and every later seventh tap, rather than
                                        // on each tap after the seventh.
                                        welcomeTapCount = 0
                                        // With the default empty lambda, the seventh tap only
                                        // resets the counter.
                                        onNavigateToVirus()
                                    }
                                }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Credits section
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(cardColor)
                    .border(2.dp, accent, RoundedCornerShape(12.dp))
                    .padding(20.dp)
            ) {
                // Credits card: two labelled groups separated by a thin rule drawn with
                // cardBorder.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "CREATED BY",
                        style = MaterialTheme.typography.labelSmall,
                        color = textSecondary,
                        letterSpacing = 3.sp
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        text = "Jordan Avery",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = highlight
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // A 2 dp tall, full-width Box acts as the horizontal divider, since its
                    // background is the only thing drawn.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(cardBorder)
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    Text(
                        text = "SPECIAL THANKS",
                        style = MaterialTheme.typography.labelSmall,
                        color = textSecondary,
                        letterSpacing = 3.sp
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // The Weather Channel
                    Text(
                        text = "The Weather Channel",
                        style = MaterialTheme.typography.titleMedium,
                        color = accent
                    )
                    Text(
                        text = "Allen Media Group",
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // The Weather Company
                    Text(
                        text = "The Weather Company",
                        style = MaterialTheme.typography.titleMedium,
                        color = accent
                    )
                    Text(
                        text = "IBM / Francisco Partners",
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Rotating quotes
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.gridCell.copy(alpha = 0.3f))
                    .border(1.dp, cardBorder, RoundedCornerShape(8.dp))
                    .padding(16.dp)
            ) {
                // Safe to index directly because currentQuote is always produced modulo
                // quotes.size, starting from 0.
                Text(
                    text = quotes[currentQuote],
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Stats section
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(cardColor)
                    .border(1.dp, cardBorder, RoundedCornerShape(8.dp))
                    .padding(16.dp)
            ) {
                Column {
                    Text(
                        text = "HIDDEN STATISTICS",
                        style = MaterialTheme.typography.titleSmall,
                        color = accent,
                        letterSpacing = 2.sp
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // The values are fixed strings shown as written and are not computed from any
                    // app state.
                    StatRow("Weather Types", "7")
                    StatRow("Secret Combinations", "14")
                    StatRow("Hidden Games", "4")
                    StatRow("Easter Eggs", "∞")
                    StatRow("Magic Number", "8")
                }
            }

            // Secret message (appears after 8 taps)
            if (showSecretMessage) {
                // This block is composed only after the title threshold is reached, and it is
                // placed after the statistics card.
                Spacer(modifier = Modifier.height(24.dp))

                // The alpha modifier comes last in this chain, so the flicker fades only the text
                // inside. The gradient and border, drawn by earlier modifiers, stay at full
                // strength.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFF00FF00).copy(alpha = 0.1f),
                                    Color(0xFF00FF00).copy(alpha = 0.2f),
                                    Color(0xFF00FF00).copy(alpha = 0.1f)
                                )
                            )
                        )
                        .border(1.dp, Color(0xFF00FF00).copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                        .padding(16.dp)
                        .alpha(if (glitchText) glitchAlpha else 1f)
                ) {
                    // Every text in this column uses the same green as the header, with the last
                    // line at reduced alpha.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "HIDDEN MESSAGE UNLOCKED",
                            style = MaterialTheme.typography.labelSmall,
                            color = Color(0xFF00FF00),
                            letterSpacing = 2.sp,
                            fontFamily = FontFamily.Monospace
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "The answer is always 8.",
                            style = MaterialTheme.typography.titleMedium,
                            color = Color(0xFF00FF00),
                            textAlign = TextAlign.Center,
                            fontFamily = FontFamily.Monospace
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "Look for the 8s everywhere.",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF00FF00).copy(alpha = 0.7f),
                            textAlign = TextAlign.Center,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // App version
            Text(
                text = "v1.0.8 // BUILD 888",
                style = MaterialTheme.typography.labelSmall,
                color = textSecondary.copy(alpha = 0.5f),
                fontFamily = FontFamily.Monospace
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Back button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(cardColor)
                    .border(1.dp, cardBorder, RoundedCornerShape(8.dp))
                    .clickable(onClick = onBack)
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // The click target is the enclosing Box. Its clickable precedes the vertical
                // padding, so the whole padded button area responds and calls onBack.
                Text(
                    text = "RETURN TO ARCHIVES",
                    style = MaterialTheme.typography.titleSmall,
                    color = textSecondary,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Terminal-style line
 */
@Composable
private fun TerminalLine(text: String, color: Color = Color(0xFF00FF00)) {
    // The vertical padding matches the padding on the welcome line, so all rows of the terminal
    // panel sit at the same spacing.
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = color,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(vertical = 2.dp)
    )
}

/**
 * Stat row for developer room
 */
@Composable
private fun StatRow(label: String, value: String) {
    // Colours are read from the theme here, not passed in, so every row follows the active
    // AppColors.
    val colors = LocalAppColors.current
    // SpaceBetween pins the label to the left edge and the value to the right edge, with any spare
    // width between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = colors.textSecondary
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Bold,
            color = colors.highlight
        )
    }
}
