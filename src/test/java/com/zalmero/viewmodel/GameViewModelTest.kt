/*
 * Drives GameViewModel on a StandardTestDispatcher installed as Main, so its countdowns, swap
 * steps and hint timers run only when the test moves virtual time through advance. loaded() starts
 * a MOVES game on the fixed ONE_MOVE grid, whose hint is the swap of (0,2) with (0,3). The tests
 * cover each mode's starting state and clock, matching and non-matching swaps, special cells, hint
 * cost and lifetime, the end of a timed game, a game loaded paused, and a new game started
 * mid-swap. setUp has to run before any view model is built, and resetMain keeps the test
 * dispatcher from reaching other tests.
 */
package com.zalmero.viewmodel

import com.zalmero.engine.MatchFinder
import com.zalmero.engine.NO_MOVES
import com.zalmero.engine.ONE_MOVE
import com.zalmero.engine.gridOf
import com.zalmero.model.GameMode
import com.zalmero.model.GameState
import com.zalmero.model.Position
import com.zalmero.model.SpecialType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private val dispatcher = StandardTestDispatcher()
    private val scheduler get() = dispatcher.scheduler
    private val grid = gridOf(*ONE_MOVE)

    @Before fun setUp() = Dispatchers.setMain(dispatcher)
    @After fun tearDown() = Dispatchers.resetMain()

    private fun loaded(score: Int = 0, mode: GameMode = GameMode.MOVES) = GameViewModel().apply {
        loadGame(GameState(grid = grid, score = score, gameMode = mode, isGameStarted = true))
    }

    /**
     * advanceTimeBy leaves tasks due exactly at the new time unrun; runCurrent runs them, so a
     * tick due at 1000 ms lands within advance(1000).
     */
    private fun advance(ms: Long) { scheduler.advanceTimeBy(ms); scheduler.runCurrent() }

    @Test
    fun eachModeStartsOnAFreshBoardWithItsOwnClock() {
        // mode to (time, move limit, score) at start and after 2 s
        val expected = mapOf(
            GameMode.TIMED to listOf(120, 0, 0, 118, 0),
            GameMode.MOVES to listOf(0, 30, 0, 0, 0),
            GameMode.ENDLESS to listOf(0, 0, 60, 0, 59)
        )
        // Each mode gets a new view model; the shared scheduler's time carries over, but each
        // clock starts counting at its own startGame.
        for ((mode, e) in expected) {
            val vm = GameViewModel()
            vm.startGame(mode)
            val s = vm.gameState.value
            assertTrue(s.isGameStarted && !s.isGameOver && s.gameMode == mode)
            // Neither a started game nor a default GameState of the same mode counts as lost.
            assertFalse(s.isGameLost() || GameState(gameMode = mode).isGameLost())
            assertEquals(listOf(8, 8), listOf(s.grid.size, s.grid[7].size))
            // A fresh board holds no ready-made match.
            assertTrue(MatchFinder.findAllMatches(s.grid).isEmpty())
            assertEquals(e.take(3), listOf(s.timeRemaining, s.maxMoves, s.score))
            advance(2000)
            // After 2 s a timed game shows 118, an endless score has dropped from 60 to 59, and a
            // moves game is unchanged.
            assertEquals(e.drop(3), listOf(vm.gameState.value.timeRemaining, vm.gameState.value.score))
        }
    }

    @Test
    fun aSwapThatMatchesScoresAndCountsAMove() {
        val vm = loaded()
        vm.onCellClick(Position(0, 2))
        assertEquals(Position(0, 2), vm.gameState.value.selectedCell)
        vm.onCellClick(Position(0, 3))
        // At 201 ms the swap's own match has been scored while cascades have not yet run.
        advance(201)
        // The player's own match, before any cascade: one row of three at level 1.
        val s = vm.gameState.value
        assertEquals(50, s.score)
        assertEquals(1, s.moves)
        assertEquals(3, s.lastMatchCount)
        assertTrue(s.isProcessingMatches && s.selectedCell == null)
        // Input unlocks once the chain has settled with no match left (a board left with no move
        // is shuffled only afterwards, and a shuffle may hold a match).
        while (vm.gameState.value.isProcessingMatches) advance(100)
        val end = vm.gameState.value
        assertTrue(end.score >= 50)
        // Cascades add score but never count as moves.
        assertEquals(1, end.moves)
        assertTrue(MatchFinder.findAllMatches(end.grid).isEmpty())
    }

    @Test
    fun aSpecialCellInAMatchGoesOffWithIt() {
        // Swapping (3,2) and (3,3) matches three in row 3, the special cell at (3,1) among them.
        val board = gridOf(*NO_MOVES.take(3).toTypedArray(), "CCDCDCDC", *NO_MOVES.drop(4).toTypedArray())
        // Row 3, columns 0 to 2, which the swap completes.
        val match = (0..2).map { Position(3, it) }
        val cleared = mapOf( // its whole row or its whole column; the 3x3 block around it
            SpecialType.STORM_CELL to listOf((0..7).map { Position(3, it) }, (0..7).map { Position(it, 1) } + match),
            SpecialType.TORNADO to listOf((2..4).flatMap { r -> (0..2).map { Position(r, it) } })
        )
        for ((special, choices) in cleared) {
            val vm = GameViewModel()
            // Only the cell at row 3, column 1 gets the special.
            val grid = board.map { row -> row.map { if (it.row == 3 && it.col == 1) it.withSpecial(special) else it } }
            vm.loadGame(GameState(grid = grid, gameMode = GameMode.MOVES, isGameStarted = true))
            vm.onSwapGesture(Position(3, 2), Position(3, 3))
            advance(201)
            val matched = vm.gameState.value.grid.flatten().filter { it.isMatched }.map { Position(it.row, it.col) }.toSet()
            // A storm cell may clear either its row or its column, so either set is accepted.
            assertTrue("$special cleared $matched", choices.any { it.toSet() == matched })
            // The blast widens the cleared cells but not the score at this point.
            assertEquals(50, vm.gameState.value.score)
        }
    }

    @Test
    fun aSwapThatDoesNotMatchIsSwappedBack() {
        val vm = loaded()
        vm.onSwapGesture(Position(7, 0), Position(7, 1))
        advance(201)
        // At 201 ms the two cells are still swapped: (7,0) holds the old (7,1) cell.
        assertEquals(grid[7][1].id, vm.gameState.value.grid[7][0].id)
        scheduler.advanceUntilIdle()
        val s = vm.gameState.value
        // Once idle the whole grid is back as loaded, no move is counted and input is unlocked.
        assertEquals(grid, s.grid)
        assertEquals(0, s.moves)
        assertFalse(s.isProcessingMatches)
    }

    @Test
    fun theTimerEndsATimedGame() {
        val vm = GameViewModel()
        vm.startGame(GameMode.TIMED)
        advance(119_000)
        // After 119 s one second remains and the game goes on.
        assertEquals(1, vm.gameState.value.timeRemaining)
        assertFalse(vm.gameState.value.isGameOver)
        advance(1000)
        assertEquals(0, vm.gameState.value.timeRemaining)
        assertTrue(vm.gameState.value.isGameOver)
        // Input is ignored once the game is over.
        vm.onCellClick(Position(0, 0))
        assertNull(vm.gameState.value.selectedCell)
    }

    @Test
    fun aHintCosts50NotBelowZeroAndClearsAfterThreeSeconds() {
        val vm = loaded(score = 80)
        vm.showHint()
        val s = vm.gameState.value
        assertEquals(Pair(Position(0, 2), Position(0, 3)), s.hintPositions)
        // 80 - 50 = 30.
        assertEquals(30, s.score)
        assertEquals(1, s.hintsUsed)
        advance(2000)
        vm.showHint()
        // 30 - 50 stops at 0.
        assertEquals(0, vm.gameState.value.score)
        // The second hint keeps its own three seconds.
        advance(2000)
        // Four seconds after the first hint and two after the second, a hint is still shown, so
        // the first hint's timer did not clear it.
        assertNotNull(vm.gameState.value.hintPositions)
        advance(1000)
        assertNull(vm.gameState.value.hintPositions)
        assertEquals(2, vm.gameState.value.hintsUsed)
    }

    @Test
    fun aHintThatTakesAnEndlessScoreToZeroEndsTheGame() {
        val vm = loaded(score = 40, mode = GameMode.ENDLESS)
        vm.showHint()
        // 40 - 50 takes the endless score to 0, which ends the game at once.
        assertTrue(vm.gameState.value.isGameOver)
        advance(4000)
        // The score stays at 0 after the game ends.
        assertEquals(0, vm.gameState.value.score)
    }

    @Test
    fun aGameLoadedPausedKeepsItsClockUntilResumed() {
        val vm = GameViewModel()
        vm.loadGame(GameState(grid = grid, timeRemaining = 100, gameMode = GameMode.TIMED, isGameStarted = true, isPaused = true))
        advance(5000)
        // Five paused seconds take nothing off the clock.
        assertEquals(100, vm.gameState.value.timeRemaining)
        vm.resumeGame()
        advance(2000)
        // After resuming, two seconds take 100 down to 98.
        assertEquals(98, vm.gameState.value.timeRemaining)
    }

    @Test
    fun aNewGameIsNotTouchedByTheSwapOfTheOldOne() {
        val vm = loaded()
        vm.onSwapGesture(Position(0, 2), Position(0, 3))
        advance(100)
        // Starts a new game 100 ms into the old swap, before its steps have run.
        vm.startGame(GameMode.MOVES)
        val fresh = vm.gameState.value
        repeat(30) {
            advance(100)
            // Three seconds of steps leave the new state exactly equal, so nothing pending from
            // the old swap touches it.
            assertEquals(fresh, vm.gameState.value)
        }
    }
}
