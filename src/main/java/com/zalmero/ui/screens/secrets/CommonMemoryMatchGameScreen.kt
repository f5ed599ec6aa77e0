/*
 * Runs a 4x4 memory-matching mini-game in Compose: the player turns up two face-down cards per
 * turn, and they stay up only when their weather types match. All game state lives in remembered
 * Compose state inside the screen composable. onCardTap flips a card and appends its index to
 * flippedIndices. A LaunchedEffect keyed on that list then resolves each pair after a short delay,
 * either marking both cards matched or turning them back. When the last pair is found, the effect
 * scores the game, saves it through the secrets manager, may unlock a third-layer secret and shows
 * a completion overlay; MemoryCardView draws each card with an animated Y-axis flip.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalmero.audio.AudioPlayer
import com.zalmero.audio.SoundEffect
import com.zalmero.data.SecretsManager
import com.zalmero.model.WeatherType
import com.zalmero.ui.components.CommonMiniGamePauseMenu
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.emojiFont

import kotlinx.coroutines.delay

/**
 * GRID_SIZE sets the grid's column count and, multiplied by 4, the 16-turn threshold for the
 * Memory Master result.
 */
private const val GRID_SIZE = 4
private const val TOTAL_CARDS = 16
/**
 * TOTAL_PAIRS is the matched-pair count that ends the game and the turn baseline that the score
 * formula subtracts.
 */
private const val TOTAL_PAIRS = 8

/**
 * onScoreEvent fires once per matched pair; with a null secretsManager no score is saved, and with
 * a null audioPlayer no sound or music plays.
 */
@Composable
fun CommonMemoryMatchGameScreen(
    onBack: () -> Unit,
    secretsManager: SecretsManager? = null,
    audioPlayer: AudioPlayer? = null,
    onScoreEvent: () -> Unit = {},
) {
    val colors = LocalAppColors.current

    // Cards are replaced with copied instances rather than mutated, so assigning a new list is
    // what triggers recomposition.
    var cards by remember { mutableStateOf(createShuffledCards()) }
    // Holds the indices of face-up, unmatched cards in tap order, with at most two entries since
    // onCardTap rejects a third.
    var flippedIndices by remember { mutableStateOf<List<Int>>(emptyList()) }
    var turns by remember { mutableIntStateOf(0) }
    var matchedPairs by remember { mutableIntStateOf(0) }
    var isGameOver by remember { mutableStateOf(false) }
    var isPaused by remember { mutableStateOf(false) }
    // isProcessing blocks taps while a revealed pair is being resolved during its delay.
    var isProcessing by remember { mutableStateOf(false) }
    // Null when no secrets manager is passed, and then the stats row shows a dash.
    var bestScore by remember { mutableStateOf(secretsManager?.getSecretGameHighScore("memory_match")) }
    var isNewHighScore by remember { mutableStateOf(false) }

    // Music settings fall back to enabled at half volume when no audio player is supplied, and are
    // mirrored here so the pause menu can display them.
    var isMusicEnabled by remember { mutableStateOf(audioPlayer?.isMusicEnabled() ?: true) }
    var musicVolume by remember { mutableStateOf(audioPlayer?.getMusicVolume() ?: 0.5f) }

    DisposableEffect(Unit) {
        audioPlayer?.playMiniGameTrack("memory_match_track")
        onDispose { }
    }

    // Keyed on the list, the effect restarts whenever flippedIndices changes, but it acts only on
    // a list of exactly two, so the one-card and cleared states do nothing.
    LaunchedEffect(flippedIndices) {
        if (flippedIndices.size == 2 && !isProcessing) {
            isProcessing = true
            val (i1, i2) = flippedIndices

            if (cards[i1].weatherType == cards[i2].weatherType) {
                // The 300 ms wait matches the card's 300 ms flip animation, so the second card
                // finishes turning before the pair is marked matched.
                delay(300)
                audioPlayer?.playSound(SoundEffect.MATCH_SUCCESS)
                cards = cards.toMutableList().apply {
                    this[i1] = this[i1].copy(isMatched = true)
                    this[i2] = this[i2].copy(isMatched = true)
                }
                matchedPairs++
                onScoreEvent()

                // Clearing the list restarts this effect with an empty key, which the size check
                // ignores.
                flippedIndices = emptyList()

                if (matchedPairs == TOTAL_PAIRS) {
                    isGameOver = true
                    // Eight turns is a perfect game worth 100, and each extra turn costs 5,
                    // floored at 10; for example 12 turns gives 100 - 4*5 = 80, and 26 or more
                    // turns gives 10.
                    val score = maxOf(100 - (turns - TOTAL_PAIRS) * 5, 10)
                    // Without a secrets manager the result counts as not new, and bestScore
                    // changes only when the save reports a new record.
                    isNewHighScore = secretsManager?.saveSecretGameScore("memory_match", score) ?: false
                    if (isNewHighScore) bestScore = score

                    // Finishing in 16 or fewer turns unlocks "memory_match_master" if it is not
                    // already unlocked; the overlay shows the same condition as "Memory Master!".
                    if (turns <= GRID_SIZE * 4) {
                        secretsManager?.let { sm ->
                            if (!sm.isThirdLayerUnlocked("memory_match_master")) {
                                sm.unlockThirdLayer("memory_match_master")
                            }
                        }
                    }
                    audioPlayer?.playSound(SoundEffect.GAME_WIN)
                }

                isProcessing = false
            } else {
                // The longer 1000 ms pause lets the player see both mismatched faces before they
                // turn back.
                delay(1000)
                audioPlayer?.playSound(SoundEffect.WALL_BOUNCE)
                cards = cards.toMutableList().apply {
                    this[i1] = this[i1].copy(isFlipped = false)
                    this[i2] = this[i2].copy(isFlipped = false)
                }

                flippedIndices = emptyList()
                isProcessing = false
            }
        }
    }

    // Taps are rejected while paused, finished or resolving a pair, on cards already up or
    // matched, and when two cards are already up; otherwise the card flips and its index is
    // appended, which may start the pair check.
    fun onCardTap(index: Int) {
        if (isProcessing || isGameOver || isPaused) return
        if (cards[index].isFlipped || cards[index].isMatched) return
        if (flippedIndices.size >= 2) return

        audioPlayer?.playSound(SoundEffect.CARD_FLIP)
        cards = cards.toMutableList().apply {
            this[index] = this[index].copy(isFlipped = true)
        }
        flippedIndices = flippedIndices + index

        // A turn is counted once the second card of a pair is revealed
        if (flippedIndices.size == 2) {
            turns++
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(colors.backgroundDark, colors.backgroundMedium))),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Text("[ MEMORY LANE ]", color = colors.accent.copy(alpha = 0.7f), letterSpacing = 4.sp, style = MaterialTheme.typography.labelSmall)
            Spacer(modifier = Modifier.height(8.dp))
            Text("MEMORY MATCH", color = colors.highlight, fontWeight = FontWeight.Black, letterSpacing = 2.sp, style = MaterialTheme.typography.headlineMedium)
            Spacer(modifier = Modifier.height(16.dp))

            // Stats row
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.dataBar).border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp)).padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("TURNS", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Text("$turns", color = colors.highlight, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("PAIRS", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Text("$matchedPairs/$TOTAL_PAIRS", color = colors.accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("BEST", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Text(bestScore?.toString() ?: "-", color = colors.accentLight, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Cards grid area
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.gridCell.copy(alpha = 0.2f)).border(2.dp, colors.accent, RoundedCornerShape(8.dp)).padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(GRID_SIZE),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Cards render in list order, so a tap's index is the same position used in
                    // cards and flippedIndices.
                    itemsIndexed(cards) { index, card ->
                        MemoryCardView(card = card, onClick = { onCardTap(index) })
                    }
                }

                if (isGameOver) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(colors.backgroundDark.copy(alpha = 0.9f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            if (isNewHighScore) {
                                Text("NEW RECORD!", color = colors.highlight, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                            Text("COMPLETE!", color = colors.highlight, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
                            Spacer(modifier = Modifier.height(8.dp))
                            Text("Turns: $turns", color = colors.accent, style = MaterialTheme.typography.titleLarge)
                            if (turns <= GRID_SIZE * 4) {
                                Spacer(modifier = Modifier.height(4.dp))
                                Text("Memory Master!", color = colors.accentLight, style = MaterialTheme.typography.bodyMedium)
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                            // Play Again reshuffles and zeroes turns and pairs but keeps
                            // bestScore, so the stats row still shows the stored best.
                            Box(
                                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(colors.accent).clickable { cards = createShuffledCards(); flippedIndices = emptyList(); turns = 0; matchedPairs = 0; isGameOver = false; isNewHighScore = false }.padding(horizontal = 24.dp, vertical = 12.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Text("PLAY AGAIN", color = colors.backgroundDark, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text("TAP CARDS TO FIND MATCHING PAIRS", color = colors.textSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.height(16.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Pausing is ignored once the game is over, so the pause overlay cannot cover the
                // completion screen.
                Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(colors.dataBar).border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp)).clickable { if (!isGameOver) isPaused = !isPaused }.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                    Text(if (isPaused) "RESUME" else "PAUSE", color = colors.textSecondary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
                }
                Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(colors.dataBar).border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp)).clickable(onClick = onBack).padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                    Text("EXIT", color = colors.textSecondary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
        }

        if (isPaused && !isGameOver) {
            // Restart resets the same state as Play Again and also clears isProcessing and
            // isPaused; mute reads the setting back from the audio player after toggling, so the
            // menu shows the player's actual state.
            CommonMiniGamePauseMenu(
                gameName = "Memory Match", onResume = { isPaused = false },
                onRestart = { cards = createShuffledCards(); flippedIndices = emptyList(); isProcessing = false; turns = 0; matchedPairs = 0; isGameOver = false; isNewHighScore = false; isPaused = false },
                onExit = onBack, isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                onToggleMute = { audioPlayer?.let { it.setMusicEnabled(!isMusicEnabled); isMusicEnabled = it.isMusicEnabled() } },
                onVolumeChange = { newVolume -> audioPlayer?.let { it.setMusicVolume(newVolume); musicVolume = newVolume } }
            )
        }
    }
}

@Composable
private fun MemoryCardView(card: MemoryCard, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    // Face-up and matched cards animate to 180 degrees over 300 ms, and face-down ones animate
    // back to 0.
    val rotation by animateFloatAsState(targetValue = if (card.isFlipped || card.isMatched) 180f else 0f, animationSpec = tween(300), label = "cardFlip")
    // The face switches once the card passes edge-on at 90 degrees, so the front appears only
    // during the second half of the turn.
    val showFront = rotation > 90f

    // A camera distance scaled by density keeps the 3D turn from looking stretched; clicks are
    // disabled on face-up or matched cards, matching the guard in onCardTap.
    Box(
        modifier = Modifier.aspectRatio(1f).graphicsLayer { rotationY = rotation; cameraDistance = 12f * density }.clip(RoundedCornerShape(8.dp)).background(if (card.isMatched) colors.accent.copy(alpha = 0.3f) else if (showFront) colors.gridCell else colors.dataBar).border(2.dp, if (card.isMatched) colors.highlight else if (showFront) colors.accent else colors.gridBorder, RoundedCornerShape(8.dp)).clickable(enabled = !card.isFlipped && !card.isMatched, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (showFront) {
            // The icon is counter-rotated 180 degrees so it reads the right way round on the
            // flipped card instead of mirrored.
            Text(card.weatherType.icon, modifier = Modifier.graphicsLayer { rotationY = 180f }, fontSize = 32.sp, fontFamily = emojiFont)
        } else {
            Text("?", color = colors.accent, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }
        if (card.isMatched) {
            Box(modifier = Modifier.fillMaxSize().background(colors.highlight.copy(alpha = 0.2f)))
        }
    }
}

private fun createShuffledCards(): List<MemoryCard> {
    val weatherTypes = listOf(WeatherType.SUNNY, WeatherType.CLOUDY, WeatherType.RAIN, WeatherType.STORM, WeatherType.SNOW, WeatherType.TORNADO, WeatherType.MOON, WeatherType.SUNNY)
    // Each listed type is doubled, turning 8 entries into 16 cards, and any two cards match
    // whenever their weather types are equal.
    val cardPairs = weatherTypes.flatMap { listOf(it, it) }
    // The index passed to MemoryCard is the card's position after shuffling.
    return cardPairs.shuffled().mapIndexed { index, type -> MemoryCard(index, type) }
}
