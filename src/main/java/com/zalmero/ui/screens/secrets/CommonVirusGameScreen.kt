/*
 * Runs the Virus mini-game on an 8 by 10 board of weather strains, held as one list per column.
 * Tapping a group of two or more touching cells of one kind removes it, and the cells above it
 * drop down. The composable keeps all game state in remembered Compose state and passes it to
 * top-level helpers: initGrid fills the board, findConnectedGroup finds the group under a touch,
 * and removeGroup deletes and scores the group, grants unlocks and decides whether the game is
 * over. Touches go through a pointerInput on each cell, which listens only while the game is
 * neither paused nor over.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

import com.zalmero.audio.AudioPlayer
import com.zalmero.audio.SoundEffect
import com.zalmero.data.SecretsManager
import com.zalmero.model.WeatherType
import com.zalmero.ui.components.CommonMiniGamePauseMenu
import com.zalmero.ui.theme.LocalAppColors
import com.zalmero.ui.theme.emojiFont

/**
 * Board size in cells. initGrid, the cell size and the flipped row offset all read these two, so
 * changing either reshapes the whole board.
 */
private const val VIRUS_COLS = 8
private const val VIRUS_ROWS = 10

// Five strains on an 8 x 10 board: a careful game usually passes 1000 points, a careless one not.
private val virusStrains = listOf(WeatherType.SUNNY, WeatherType.RAIN, WeatherType.STORM, WeatherType.SNOW, WeatherType.MOON)

/**
 * VIRUS - Cure the outbreak. Tapping two or more touching cells of one kind removes them and the
 * cells above fall; the game ends when no such group is left.
 */
@Composable
fun CommonVirusGameScreen(
    onBack: () -> Unit,
    audioPlayer: AudioPlayer? = null,
    secretsManager: SecretsManager? = null,
    onScoreEvent: () -> Unit = CommonVirusGameScreenEmptyAction,
) {
    val colors = LocalAppColors.current

    // One list per column, index 0 at the bottom, so a shorter column has empty space on top.
    val grid = remember { mutableStateListOf<List<WeatherType>>().also { initGrid(it) } }
    val score = remember { mutableIntStateOf(0) }
    val isGameOver = remember { mutableStateOf(false) }
    val isNewHighScore = remember { mutableStateOf(false) }
    // Starts from the stored score for "virus", or 0 without a SecretsManager. Only removeGroup
    // raises it, and only when saving reports a new record.
    val highScore = remember { mutableStateOf(secretsManager?.getSecretGameHighScore("virus") ?: 0) }
    // Holds the (col, row) pairs drawn highlighted while a finger is down, in the form
    // findConnectedGroup returns them.
    val highlightedGroup = remember { mutableStateOf<Set<Pair<Int, Int>>>(emptySet()) }
    var isPaused by remember { mutableStateOf(false) }

    // Local copies of the player's music settings, read once on entry. The pause menu callbacks
    // write to the player and then update these copies so the menu redraws.
    var isMusicEnabled by remember { mutableStateOf(audioPlayer?.isMusicEnabled() ?: true) }
    var musicVolume by remember { mutableStateOf(audioPlayer?.getMusicVolume() ?: 0.5f) }

    // Visiting the game is itself an unlock; its track plays until the screen is left.
    DisposableEffect(Unit) {
        secretsManager?.unlockThirdLayer("codefall_theme")
        audioPlayer?.playMiniGameTrack("virus_track")
        // Runs whenever the screen leaves composition, by EXIT, the pause menu or any other route.
        onDispose { audioPlayer?.resumeNormalMusic() }
    }

    // Only a group of two or more is removed; the highlight is cleared after a removal.
    fun clearGroup(col: Int, row: Int) {
        // A lone cell gives a group of one, so tapping it changes nothing, not even the highlight.
        val group = findConnectedGroup(grid, col, row)
        if (group.size >= 2) {
            removeGroup(grid, audioPlayer, onScoreEvent, secretsManager, score, isGameOver, isNewHighScore, highScore, group)
            highlightedGroup.value = emptySet()
        }
    }

    // The stored high score is left unchanged by a restart.
    fun resetGame() {
        score.intValue = 0
        isGameOver.value = false
        isNewHighScore.value = false
        initGrid(grid)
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
            Text("[ CURE THE OUTBREAK ]", color = colors.accent.copy(alpha = 0.7f), letterSpacing = 4.sp, style = MaterialTheme.typography.labelSmall)
            Spacer(modifier = Modifier.height(8.dp))
            Text("VIRUS", color = colors.highlight, fontWeight = FontWeight.Black, letterSpacing = 2.sp, style = MaterialTheme.typography.headlineMedium)
            Spacer(modifier = Modifier.height(16.dp))

            // Stats row
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.dataBar).border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp)).padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("SCORE", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Text("${score.intValue}", color = colors.highlight, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("INFECTED", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    // INFECTED is the number of cells still on the board, summed over the column
                    // lists, so it falls by the group size with each removal.
                    Text("${grid.sumOf { it.size }}", color = colors.accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("BEST", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Text("${highScore.value}", color = colors.accentLight, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Board area: cells are placed by column and row, as in CellOffset, centred in the box.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.gridCell.copy(alpha = 0.2f)).border(2.dp, colors.accent, RoundedCornerShape(8.dp)).padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                val density = LocalDensity.current
                // Uses the smaller of the two fits so cells stay square and all 10 rows fit.
                // Example: 800 by 1200 px gives min(100, 120) = 100 px per cell.
                val cellSize = minOf(constraints.maxWidth.toFloat() / VIRUS_COLS, constraints.maxHeight.toFloat() / VIRUS_ROWS)
                // Centres the board in the leftover space. In the 800 by 1200 example, offsetX is
                // 0 and offsetY is (1200 - 1000) / 2 = 100.
                val offsetX = (constraints.maxWidth - cellSize * VIRUS_COLS) / 2
                val offsetY = (constraints.maxHeight - cellSize * VIRUS_ROWS) / 2
                val padding = with(density) { 2.dp.toPx() }
                // Inset by 2 dp on each side to leave a gap between cells. It is clamped at 0 so a
                // very small box gives no negative size.
                val cellDp = with(density) { (cellSize - 2 * padding).coerceAtLeast(0f).toDp() }
                // Only existing entries are iterated, so an empty column, or the space above a
                // short one, draws nothing.
                grid.forEachIndexed { col, column ->
                    column.forEachIndexed { row, strain ->
                        val isHighlighted = (col to row) in highlightedGroup.value
                        // Row 0 is drawn at the bottom: with 10 rows, row 0 sits at 9 * cellSize
                        // and row 9 at 0. When removeGroup packs a column toward index 0, the
                        // cells above therefore move down on screen.
                        Box(
                            modifier = Modifier
                                .offset { IntOffset((offsetX + col * cellSize + padding).roundToInt(), (offsetY + (VIRUS_ROWS - 1 - row) * cellSize + padding).roundToInt()) }
                                .size(cellDp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (isHighlighted) colors.accent.copy(alpha = 0.4f) else colors.gridCell)
                                .border(1.dp, if (isHighlighted) colors.highlight else colors.gridBorder, RoundedCornerShape(6.dp))
                                .pointerInput(col, row, isGameOver.value, isPaused) {
                                    // The keys restart this block when the game ends or the pause
                                    // flag flips. While either flag is set, the block returns
                                    // before installing a tap detector, so taps are ignored.
                                    if (isGameOver.value || isPaused) return@pointerInput
                                    // Pressing shows the group a tap would remove; a lone cell shows none.
                                    detectTapGestures(
                                        onPress = { findConnectedGroup(grid, col, row).let { if (it.size >= 2) highlightedGroup.value = it } },
                                        onTap = { clearGroup(col, row) }
                                    )
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(strain.icon, fontSize = 20.sp, fontFamily = emojiFont)
                        }
                    }
                }

                // The overlay covers only the board; the stats, pause and exit controls stay usable.
                if (isGameOver.value) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(colors.backgroundDark.copy(alpha = 0.9f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            if (isNewHighScore.value) {
                                Text("NEW RECORD!", color = colors.highlight, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                            // A cleared board is the outbreak cured; otherwise no group is left.
                            Text(if (grid.all { it.isEmpty() }) "OUTBREAK CURED!" else "NO MOVES LEFT", color = colors.highlight, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
                            Spacer(modifier = Modifier.height(8.dp))
                            Text("Score: ${score.intValue}", color = colors.accent, style = MaterialTheme.typography.titleLarge)
                            Spacer(modifier = Modifier.height(16.dp))
                            // resetGame clears isGameOver, which removes this overlay and lets the
                            // cells' pointerInput blocks restart with tap detection.
                            Box(
                                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(colors.accent).clickable { resetGame() }.padding(horizontal = 24.dp, vertical = 12.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Text("PLAY AGAIN", color = colors.backgroundDark, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text("TAP 2 OR MORE TOUCHING CELLS OF ONE KIND", color = colors.textSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.height(16.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The toggle does nothing once the game is over, so the pause flag cannot change
                // under the overlay.
                Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(colors.dataBar).border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp)).clickable { if (!isGameOver.value) isPaused = !isPaused }.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                    Text(if (isPaused) "RESUME" else "PAUSE", color = colors.textSecondary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
                }
                Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(colors.dataBar).border(1.dp, colors.gridBorder, RoundedCornerShape(8.dp)).clickable(onClick = onBack).padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                    Text("EXIT", color = colors.textSecondary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
        }

        // The pause menu is hidden once the game is over; the overlay offers PLAY AGAIN then.
        if (isPaused && !isGameOver.value) {
            // onToggleMute reads the state back from the player after setting it. onVolumeChange
            // stores the value it passed.
            CommonMiniGamePauseMenu(
                gameName = "Virus", onResume = { isPaused = false },
                onRestart = { resetGame(); isPaused = false },
                onExit = onBack, isMusicEnabled = isMusicEnabled,
                musicVolume = musicVolume,
                onToggleMute = { audioPlayer?.let { it.setMusicEnabled(!isMusicEnabled); isMusicEnabled = it.isMusicEnabled() } },
                onVolumeChange = { newVolume -> audioPlayer?.let { it.setMusicVolume(newVolume); musicVolume = newVolume } }
            )
        }
    }
}

/** Fills the board with a new random outbreak, one list of VIRUS_ROWS cells per column. */
internal fun initGrid(grid: SnapshotStateList<List<WeatherType>>) {
    // Clearing first keeps the board at exactly VIRUS_COLS columns when refilling a board in play.
    // Each cell is drawn on its own from virusStrains.
    grid.clear()
    repeat(VIRUS_COLS) { grid.add(List(VIRUS_ROWS) { virusStrains.random() }) }
}

/**
 * The cells of the tapped cell's kind reachable from it through up, down, left and right
 * neighbours, as (col, row) pairs; empty if there is no cell there.
 */
internal fun findConnectedGroup(grid: List<List<WeatherType>>, col: Int, row: Int): Set<Pair<Int, Int>> {
    // An out-of-range col or row reads null through getOrNull, and the search then returns an
    // empty set.
    val strain = grid.getOrNull(col)?.getOrNull(row) ?: return emptySet()
    val group = mutableSetOf(col to row)
    // Depth-first over a stack. group.add returns false for a cell already found, so each cell is
    // pushed at most once and the loop ends.
    val pending = ArrayDeque(listOf(col to row))
    while (pending.isNotEmpty()) {
        val (c, r) = pending.removeLast()
        for (next in listOf(c - 1 to r, c + 1 to r, c to r - 1, c to r + 1)) {
            // Neighbours off the board, or above the top of a short column, read null, which never
            // equals the non-null strain. Example: column 0 holds SUNNY, SUNNY, RAIN and column 1
            // starts with SUNNY; tapping (0, 0) yields (0, 0), (0, 1) and (1, 0).
            if (grid.getOrNull(next.first)?.getOrNull(next.second) == strain && group.add(next)) pending.add(next)
        }
    }
    return group
}

/**
 * Removes the group (the cells above fall), scores it, grants the Virus unlocks and ends the game
 * when no group of two or more is left, saving the score.
 */
internal fun removeGroup(
    grid: SnapshotStateList<List<WeatherType>>,
    audioPlayer: AudioPlayer?,
    onScoreEvent: () -> Unit,
    secretsManager: SecretsManager?,
    score: MutableIntState,
    isGameOver: MutableState<Boolean>,
    isNewHighScore: MutableState<Boolean>,
    highScore: MutableState<Int>,
    group: Set<Pair<Int, Int>>,
) {
    audioPlayer?.playSound(SoundEffect.MATCH_SUCCESS)
    for (col in grid.indices) {
        // filterIndexed drops the group's rows and keeps the rest in order; removing rows 1 and 2
        // from a 10-cell column makes the old row 3 the new row 1. Assigning a new list through
        // the SnapshotStateList setter is what records the change for recomposition.
        if (group.any { it.first == col }) grid[col] = grid[col].filterIndexed { row, _ -> (col to row) !in group }
    }
    // A group of n scores n * n * 5, so larger groups pay more: two cells 20, five 125.
    score.intValue += group.size * group.size * 5
    // Called on every removal, after the score has been raised.
    onScoreEvent()
    // Without a SecretsManager no unlocks are granted. With one, the first removal unlocks
    // virus_track and hands the audio player the updated unlock list.
    secretsManager?.let { sm ->
        if (!sm.isThirdLayerUnlocked("virus_track")) {
            sm.unlockThirdLayer("virus_track")
            audioPlayer?.setUnlockedHiddenTracks(sm.getThirdLayerUnlocks())
        }
        // Needs a running score of at least 1000 within one game. For example, a single group of
        // 15 scores 15 * 15 * 5 = 1125.
        if (score.intValue >= 1000 && !sm.isThirdLayerUnlocked("zombie_theme")) sm.unlockThirdLayer("zombie_theme")
    }
    // A group is left where a cell matches the one above it or the one to its right.
    val hasGroup = grid.indices.any { c -> grid[c].indices.any { r -> grid[c].getOrNull(r + 1) == grid[c][r] || grid.getOrNull(c + 1)?.getOrNull(r) == grid[c][r] } }
    // Checking only upward and rightward still covers every touching pair, since each pair is seen
    // from its lower or left cell. Rows line up across columns because every column is packed from
    // index 0. An empty board has no cells, so it also ends the game.
    if (!hasGroup) {
        isGameOver.value = true
        // Comparing with true makes a missing SecretsManager count as no record. Only a true
        // result marks the record and updates the BEST value shown.
        if (secretsManager?.saveSecretGameScore("virus", score.intValue) == true) {
            isNewHighScore.value = true; highScore.value = score.intValue
        }
        // Played in both endings: a cleared board and no moves left.
        audioPlayer?.playSound(SoundEffect.GAME_WIN)
    }
}
