/*
 * Tests the virus tile game in two ways: through the composed screen, reading its random board
 * back from icon positions, and directly through findConnectedGroup and removeGroup with state
 * holders owned by the test. remove() wires those holders and a counter of score callbacks into
 * removeGroup, so the direct tests can watch score, game-over, new-best flag and saved best after
 * each removal. Grids are lists of columns with row 0 at the bottom; removing cells lets those
 * above fall down within their column. Scores follow size squared times 5, so two cells give 20
 * and sixteen give 1280.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import com.zalmero.createScreenRule
import com.zalmero.data.SecretsManager
import com.zalmero.model.WeatherType
import com.zalmero.model.WeatherType.MOON
import com.zalmero.model.WeatherType.RAIN
import com.zalmero.model.WeatherType.SNOW
import com.zalmero.model.WeatherType.STORM
import com.zalmero.model.WeatherType.SUNNY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VirusGameTest {

    @get:Rule
    val rule = createScreenRule()

    private val secrets = SecretsManager()
    /**
     * Passed to removeGroup in place of the screen's own state; JUnit builds a new instance per
     * test, so each test starts from zero and false.
     */
    private val score = mutableIntStateOf(0)
    private val isGameOver = mutableStateOf(false)
    private val isNewHighScore = mutableStateOf(false)
    private val highScore = mutableStateOf(0)
    /**
     * Counts calls of the score lambda handed to removeGroup.
     */
    private var scoreEvents = 0

    private fun remove(grid: SnapshotStateList<List<WeatherType>>, col: Int, row: Int) = removeGroup(
        grid, null, { scoreEvents++ }, secrets,
        score, isGameOver, isNewHighScore, highScore, findConnectedGroup(grid, col, row))

    @Test
    fun screenUnlocksCodefallTapsRemoveOnlyGroupsAndRestartKeepsTheBest() {
        // A saved best of 1500 is what the restarted screen must still show.
        secrets.saveSecretGameScore("virus", 1500)
        rule.setContent { CommonVirusGameScreen(onBack = {}, secretsManager = secrets) }
        // Composing the screen is enough to unlock the codefall theme.
        assertTrue(secrets.isThirdLayerUnlocked("codefall_theme"))
        // The board is random: read it off the screen, column by x and row by y (row 0 at the bottom).
        val cells = WeatherType.entries.flatMap { type ->
            val nodes = rule.onAllNodes(hasText(type.icon))
            // Each matching node is paired with its type and centre so it can be placed on the
            // grid and tapped later.
            nodes.fetchSemanticsNodes().indices.map { i -> Triple(type, nodes[i].fetchSemanticsNode().boundsInRoot.center, nodes[i]) }
        }
        // The board is 8 columns by 10 rows.
        assertEquals(80, cells.size)
        val (minX, maxX) = cells.minOf { it.second.x } to cells.maxOf { it.second.x }
        val (minY, maxY) = cells.minOf { it.second.y } to cells.maxOf { it.second.y }
        // Scales each centre to a cell index, flipping y so the lowest cells are row 0: a centre
        // three-sevenths of the way from minX maps to column 3, and one at maxY maps to row 0.
        val byCell = cells.associateBy { ((it.second.x - minX) / (maxX - minX) * 7).roundToInt() to ((maxY - it.second.y) / (maxY - minY) * 9).roundToInt() }
        val grid = List(8) { c -> List(10) { r -> byCell.getValue(c to r).first } }
        val at = { c: Int, r: Int -> byCell.getValue(c to r).third }
        val positions = grid.indices.flatMap { c -> grid[c].indices.map { r -> c to r } }
        // A cell with no same-type neighbour; tapping it must remove nothing, so 80 cells remain
        // and no track unlocks.
        val lone = positions.first { (c, r) -> findConnectedGroup(grid, c, r).size == 1 }
        at(lone.first, lone.second).performTouchInput { click() }
        rule.onNodeWithText("80").assertExists()
        assertFalse(secrets.isThirdLayerUnlocked("virus_track"))

        // The first group of two or more cells found, scanning column by column from the bottom.
        val group = positions.map { (c, r) -> findConnectedGroup(grid, c, r) }.first { it.size >= 2 }
        at(group.first().first, group.first().second).performTouchInput { click() }
        rule.onNodeWithText("${80 - group.size}").assertExists()
        // A removed group of n scores n * n * 5, for example 3 cells give 45.
        rule.onNodeWithText("${group.size * group.size * 5}").assertExists()
        // A scoring removal unlocks virus_track, which the lone tap did not.
        assertTrue(secrets.isThirdLayerUnlocked("virus_track"))

        rule.onNodeWithText("PAUSE").performClick()
        rule.onNodeWithText("RESTART").performClick()
        // Restart refills all 80 cells and keeps the saved best of 1500.
        rule.onNodeWithText("80").assertExists()
        rule.onNodeWithText("1500").assertExists()
    }

    @Test
    fun cellsAboveFallAndTheGameEndsWhenNoGroupIsLeft() {
        // Column 0 holds RAIN at rows 0 and 1 under SUNNY; column 1 holds SNOW under two STORM
        // cells at rows 1 and 2.
        val grid = mutableStateListOf(listOf(RAIN, RAIN, SUNNY), listOf(SNOW, STORM, STORM))
        remove(grid, 0, 1)
        // SUNNY falls from row 2 to row 0 once the two RAIN cells are gone.
        assertEquals(listOf(listOf(SUNNY), listOf(SNOW, STORM, STORM)), grid.toList())
        // Two cells score 2 * 2 * 5 = 20, reported through one score event.
        assertEquals(20, score.intValue)
        assertEquals(1, scoreEvents)
        assertFalse(isGameOver.value)

        remove(grid, 1, 2)
        // The STORM pair adds another 20, and the single SUNNY and SNOW left can form no group.
        assertEquals(listOf(listOf(SUNNY), listOf(SNOW)), grid.toList())
        assertTrue(isGameOver.value && isNewHighScore.value)
        // The total of 40 is saved as the best and mirrored into highScore.
        assertEquals(40, secrets.getSecretGameHighScore("virus"))
        assertEquals(40, highScore.value)
        // 40 is far below the 1000 the zombie theme needs.
        assertFalse(secrets.isThirdLayerUnlocked("zombie_theme"))
    }

    @Test
    fun aScoreOf1000UnlocksTheZombieTheme() {
        // Sixteen connected cells score 16 * 16 * 5 = 1280 and clear the board.
        val grid = mutableStateListOf(List(8) { MOON }, List(8) { MOON })
        remove(grid, 0, 0)
        // All sixteen MOON cells form one group, so a single removal empties both columns and ends
        // the game.
        assertTrue(grid.all { it.isEmpty() } && isGameOver.value)
        assertTrue(secrets.isThirdLayerUnlocked("zombie_theme"))
    }
}
