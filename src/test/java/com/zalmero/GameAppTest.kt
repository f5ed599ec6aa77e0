package com.zalmero

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalmero.data.SavedCell
import com.zalmero.data.SavedGame
import com.zalmero.data.createStorage
import com.zalmero.engine.ONE_MOVE
import com.zalmero.engine.gridOf
import com.zalmero.model.Position
import com.zalmero.viewmodel.GameViewModel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The match-3 game's modes, hint, pause menu and high scores, through MainActivity as users run it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GameAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val scores by lazy { createStorage("weather_match_scores") }
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val vm: GameViewModel get() {
        var model: GameViewModel? = null
        scenario.onActivity { model = ViewModelProvider(it)[GameViewModel::class.java] }
        return model!!
    }

    private fun launch() {
        scenario = rule.launchApp()
    }

    @After
    fun tearDown() = scenario.close() // an open one keeps the next test class's compose busy

    /** Stores a game to continue, on a board where swapping (0,2) and (0,3) matches three. */
    private fun save(mode: String, score: Int, moves: Int = 0) {
        val grid = gridOf(*ONE_MOVE).map { row -> row.map { SavedCell(it.id, it.row, it.col, it.weatherType.name, it.specialType.name) } }
        scores.putString("saved_game", Json.encodeToString(SavedGame(score, moves, 30, 0, 5000, 1, mode, true, grid)))
    }


    private fun tap(text: String) {
        rule.onAllNodesWithText(text)[0].performClick()
        rule.advance(300)
    }

    // In screen order the header's hint and pause buttons come first, then the 64 cells row by row
    // (the tree's order differs: raised cells, such as those just dropped in, come last).
    private fun swap(a: Position, b: Position, ms: Long = 3000) { // the swap, its cascades and any shuffle
        for (p in listOf(a, b)) {
            val nodes = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().map { it.boundsInRoot.center }
            val byHeight = nodes.indices.sortedBy { nodes[it].y }
            val order = (listOf(byHeight.take(2)) + byHeight.drop(2).chunked(8)).flatMap { row -> row.sortedBy { nodes[it].x } }
            rule.onAllNodes(hasClickAction())[order[2 + p.row * 8 + p.col]].performClick()
        }
        rule.advance(ms)
    }

    @Test
    fun aMovesGameEndsOnItsThirtiethMoveAboveTheTargetWithTheHintCelebrationAndANewBest() {
        scores.putInt("high_score_MOVES", 4960)
        save("MOVES", score = 4950, moves = 28)
        launch()
        rule.onNodeWithText("4960°").assertExists() // BEST on the MOVES button
        tap("CONTINUE")
        rule.onNodeWithText("BEST: ").assertExists()
        swap(Position(0, 2), Position(0, 3), ms = 1000)
        rule.onNodeWithText("MOVES: 29/30").assertExists()
        rule.onNodeWithText("\ud83c\udfc6 NEW HIGH SCORE! \ud83c\udfc6").assertExists() // shown for 2.5 s
        rule.advance(2500)
        // The refills are random: let a long cascade, and the shuffle of a board left without a
        // move, run out, then deal a known board, so the hint and the last move are always there.
        repeat(60) { if (vm.gameState.value.isProcessingMatches) rule.advance(1000) }
        rule.advance(600)
        vm.loadGame(vm.gameState.value.copy(grid = gridOf(*ONE_MOVE)))
        rule.advance(100)
        val score = vm.gameState.value.score
        rule.onNodeWithContentDescription("Show hint").performClick()
        rule.advance(100)
        rule.onNodeWithContentDescription("Score: ${score - 50}").assertExists()
        val hint = vm.gameState.value.hintPositions!!
        rule.advance(3000)
        assertNull(vm.gameState.value.hintPositions)
        swap(hint.first, hint.second)
        repeat(60) { if (rule.onAllNodesWithText("HIGH PRESSURE!").fetchSemanticsNodes().isEmpty()) rule.advance(1000) } // a long cascade
        rule.onNodeWithText("HIGH PRESSURE!").assertExists() // the target 5000 reached
        rule.onNodeWithText("\ud83c\udfc6 NEW HIGH SCORE! \ud83c\udfc6").assertExists()
        rule.onNodeWithText("30").assertExists()
        tap("MAIN MENU")
        rule.onNodeWithText("${scores.getInt("high_score_MOVES", 0)}°").assertExists()
    }

    @Test
    fun anEndlessGameCoolsToItsEndAndStoresTheBlocksRemovedAsItsBest() {
        save("ENDLESS", score = 1)
        launch()
        tap("CONTINUE")
        swap(Position(0, 2), Position(0, 3)) // +1 degree per matched cell
        repeat(100) { if (vm.gameState.value.score > 0) rule.advance(2000) } // at most 99 degrees
        rule.advance(300)
        rule.onNodeWithText("BLOCKS CLEARED").assertExists()
        val best = scores.getInt("high_score_ENDLESS", 0)
        assertTrue(best >= 3)
        tap("MAIN MENU")
        rule.onNodeWithText("$best°").assertExists()
    }

    @Test
    fun thePauseMenuHoldsTheClockResumesRestartsAndSetsTheMusic() {
        launch()
        tap("TIMED")
        rule.advance(2000)
        rule.onNodeWithContentDescription("Pause game").performClick()
        rule.advance(2000)
        rule.onNodeWithText("TIME: 1:58").assertExists()
        tap("RESUME")
        rule.advance(1000)
        rule.onNodeWithText("TIME: 1:57").assertExists()
        rule.onNodeWithContentDescription("Pause game").performClick()
        rule.advance(300)
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        rule.advance(100)
        rule.onNodeWithText("80%").assertExists()
        tap("ON")
        rule.onNodeWithText("OFF").assertExists() // and the volume slider hides
        tap("RESTART")
        rule.onNodeWithText("TIME: 2:00").assertExists()
        assertEquals(0, rule.onAllNodesWithText("PAUSED").fetchSemanticsNodes().size)
    }
}
