/*
 * Unit tests for the match-three engine. MatchFinder finds runs and checks whether any move
 * exists, GridOperations removes matches, scores them, places special cells and drops and refills
 * columns, and HintEngine picks a swap. The tests build boards from rows of letters with gridOf,
 * following the same path the game does: findAllMatches, then removeMatches, which flags cells and
 * returns a score, then createSpecialCell for each match, then dropAndFill. The top-level helpers
 * and the NO_MOVES and ONE_MOVE boards are also used by the screen tests.
 */
package com.zalmero.engine

import com.zalmero.model.GridCell
import com.zalmero.model.Position
import com.zalmero.model.SpecialType
import com.zalmero.model.WeatherType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A grid from rows of letters, A..G standing for WeatherType.entries in order. */
fun gridOf(vararg rows: String): List<List<GridCell>> =
    rows.mapIndexed { r, s -> s.mapIndexed { c, ch -> GridCell(row = r, col = c, weatherType = WeatherType.entries[ch - 'A']) } }

/**
 * Reverses gridOf by turning each cell back into its letter, so a cell with ordinal 2 becomes C.
 */
fun types(grid: List<List<GridCell>>): List<String> =
    grid.map { row -> row.joinToString("") { ('A' + it.weatherType.ordinal).toString() } }

/** No matches and no move that makes one. */
val NO_MOVES = arrayOf("ABABABAB", "CDCDCDCD", "ABABABAB", "CDCDCDCD", "ABABABAB", "CDCDCDCD", "ABABABAB", "CDCDCDCD")

/** No matches; swapping (0,2) and (0,3) makes AAA in row 0. */
val ONE_MOVE = arrayOf("AABABABA") + NO_MOVES.drop(1)

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    // Shorthand for building the positions the assertions compare against.
    private fun p(r: Int, c: Int) = Position(r, c)

    // Row 0 has a run of 3, row 4 a run of 5, column 2 a run of 4 sharing (4,2) with row 4.
    private val runs = gridOf("AAABC", "CDBEC", "DEBCE", "EDBDC", "BBBBB")

    @Test
    fun findsRunsInRowsThenColumnsEachRunOnce() {
        // The expected order has row runs from top to bottom first, then column runs. Column 2's
        // run of four, rows 1–4, is reported as its own match even though it shares (4,2) with row
        // 4's run.
        val found = MatchFinder.findAllMatches(runs).map { Triple(it.positions, it.type, it.isHorizontal) }
        assertEquals(listOf(
            Triple((0..2).map { p(0, it) }, WeatherType.SUNNY, true),
            Triple((0..4).map { p(4, it) }, WeatherType.CLOUDY, true),
            Triple((1..4).map { p(it, 2) }, WeatherType.CLOUDY, false)
        ), found)
        // A checkerboard of alternating pairs has no run of three anywhere.
        assertTrue(MatchFinder.findAllMatches(gridOf(*NO_MOVES)).isEmpty())
    }

    @Test
    fun removalScores50For3And150For4And300For5AndFlagsEachCellOnce() {
        val (grid, score) = GridOperations.removeMatches(runs, MatchFinder.findAllMatches(runs))
        // Each match is scored on its own length: 50 for row 0's run of three, 300 for row 4's run
        // of five and 150 for column 2's run of four. The cell (4,2) counts in two matches.
        assertEquals(50 + 300 + 150, score)
        val flagged = grid.flatten().filter { it.isMatched }.map { p(it.row, it.col) }.toSet()
        // The flagged cells are the union of the three runs, so (4,2) appears only once in the
        // set.
        assertEquals((0..2).map { p(0, it) }.toSet() + (0..4).map { p(4, it) } + (1..3).map { p(it, 2) }, flagged)
    }

    @Test
    fun dropLetsSurvivorsFallInOrderAndFillsFromAbove() {
        val start = gridOf("AA", "BC", "CD", "DE")
        val marked = start.mapIndexed { r, row -> row.mapIndexed { c, cell ->
            if ((c == 0 && r == 2) || (c == 1 && r in 1..2)) cell.markMatched() else cell } }
        // Column 0 loses C at row 2 and column 1 loses C and D at rows 1–2.
        val dropped = GridOperations.dropAndFill(marked)
        assertTrue(dropped.flatten().none { it.isMatched })
        // Each cell's own row and col are rewritten to the slot it lands in.
        dropped.forEachIndexed { r, row -> row.forEachIndexed { c, cell -> assertEquals(p(r, c), p(cell.row, cell.col)) } }
        // Column 0 loses row 2: A and B fall one, D stays, one new cell falls one.
        assertEquals(listOf(start[0][0].id, start[1][0].id, start[3][0].id), (1..3).map { dropped[it][0].id })
        assertEquals(listOf(1, 1, 1, 0), dropped.map { it[0].dropDistance })
        // Column 1 loses rows 1-2: A falls two, E stays, the new cells fall two and three.
        assertEquals(listOf(start[0][1].id, start[3][1].id), (2..3).map { dropped[it][1].id })
        // Traced: a new cell at row 0 has distance 3, a new cell at row 1 has 2, A has moved from
        // row 0 to row 2 for a distance of 2, and E has not moved.
        assertEquals(listOf(3, 2, 2, 0), dropped.map { it[1].dropDistance })
        // Only the cell with a distance of 0 is not marked as dropping.
        assertEquals(listOf(true, true, true, false), dropped.map { it[1].isDropping })
    }

    @Test
    fun fourMakesAStormCellAndFiveATornadoThatSurviveTheDrop() {
        val matches = MatchFinder.findAllMatches(runs)
        var grid = GridOperations.removeMatches(runs, matches).first
        // A match of three makes no special cell and returns the very same grid object.
        assertTrue(GridOperations.createSpecialCell(grid, matches[0]) === grid)
        // The run of five leaves a TORNADO at (4,2) and the run of four leaves a STORM_CELL at
        // (3,2). Both stay unflagged while the rest of their runs remain flagged.
        matches.forEach { grid = GridOperations.createSpecialCell(grid, it) }
        assertEquals(SpecialType.TORNADO, grid[4][2].specialType)
        assertEquals(SpecialType.STORM_CELL, grid[3][2].specialType)
        assertEquals(2, grid.flatten().count { it.isSpecial && !it.isMatched })
        val dropped = GridOperations.dropAndFill(grid)
        // Both specials sit at the bottom of column 2, so the drop leaves them where they are.
        assertEquals(listOf(SpecialType.STORM_CELL, SpecialType.TORNADO), (3..4).map { dropped[it][2].specialType })
        assertEquals(2, dropped.flatten().count { it.isSpecial })
    }

    @Test
    fun hintIsTheFirstSwapThatMatchesRowsBeforeColumns() {
        // ONE_MOVE's only useful swap is the horizontal one in row 0.
        assertEquals(HintMove(p(0, 2), p(0, 3)), HintEngine.findHint(gridOf(*ONE_MOVE)))
        // Transposing the board turns that swap into a vertical one at (2,0) and (3,0), which
        // tests the column scan.
        val transposed = gridOf(*Array(8) { c -> ONE_MOVE.map { it[c] }.joinToString("") })
        assertEquals(HintMove(p(2, 0), p(3, 0)), HintEngine.findHint(transposed))
        // A board where no swap makes a match gives null instead of a hint.
        assertNull(HintEngine.findHint(gridOf(*NO_MOVES)))
    }

    @Test
    fun detectsABoardWithNoMoves() {
        assertFalse(MatchFinder.hasValidMoves(gridOf(*NO_MOVES)))
        assertTrue(MatchFinder.hasValidMoves(gridOf(*ONE_MOVE)))
    }
}
