/*
 * Compose UI tests for CommonGameScreen, GameOverScreen and HighScoreCelebration, run under
 * Robolectric. Most tests load a GameViewModel with a fixed board through loadGame and switch off
 * the compose clock's auto-advance. They then use advance to move the main looper and the compose
 * clock forward by the same amount, so the view model's coroutines and the screen's animations
 * stay in step. Board cells are found by their position among the clickable nodes. A single
 * SecretsManager is shared by the view model and the screen, so the achievements and unlocks they
 * record can be checked afterwards.
 */
package com.zalmero.ui.screens

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import com.zalmero.createScreenRule
import com.zalmero.data.SecretsManager
import com.zalmero.engine.NO_MOVES
import com.zalmero.engine.ONE_MOVE
import com.zalmero.engine.gridOf
import com.zalmero.model.GameMode
import com.zalmero.model.GameState
import com.zalmero.model.Position
import com.zalmero.ui.components.HighScoreCelebration
import com.zalmero.viewmodel.GameViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone tall enough for the game-over buttons
class GameScreenTest {
    @get:Rule val rule = createScreenRule()
    private val secrets by lazy { SecretsManager() }

    /**
     * Auto-advance is switched off before setContent, so nothing animates until the test calls
     * advance.
     */
    private fun show(vm: GameViewModel, mode: GameMode, highScore: Int? = null, onCodeRed: () -> Unit = {}) {
        rule.mainClock.autoAdvance = false
        rule.setContent {
            CommonGameScreen(viewModel = vm, gameMode = mode, onGameOver = {}, isLoadedGame = true,
                highScore = highScore, secretsManager = secrets, onCodeRedThemeUnlocked = onCodeRed)
        }
    }

    private fun loaded(vararg rows: String, mode: GameMode = GameMode.MOVES, score: Int = 0, blocks: Int = 0) =
        GameViewModel(secrets).apply {
            // isGameStarted is set so the loaded state is treated as a game already in progress.
            loadGame(GameState(grid = gridOf(*rows), score = score, blocksRemoved = blocks, gameMode = mode, isGameStarted = true))
        }

    /** Runs the view model's coroutines (main looper) and the screen's frames for [ms]. */
    private fun advance(ms: Long) {
        // The looper goes first so view-model work posted during these milliseconds has run before
        // the frames for the same span are drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.mainClock.advanceTimeBy(ms)
    }

    // The header's hint and pause buttons come first, then the 64 cells row by row.
    private fun cell(r: Int, c: Int) = rule.onAllNodes(hasClickAction())[2 + r * 8 + c]

    @Test
    fun eachModeStartsAGameAndShowsItsHeader() {
        // Changing this state makes key(mode) throw away the old screen and its remembered view
        // model, so each mode starts a new game.
        var mode by mutableStateOf(GameMode.TIMED)
        rule.mainClock.autoAdvance = false
        rule.setContent { key(mode) { CommonGameScreen(viewModel = remember { GameViewModel() }, gameMode = mode, onGameOver = {}) } }
        // Each mode's header text as it should read at the start: the full time, no moves used, or
        // the survival label.
        for ((m, header) in listOf(GameMode.TIMED to "TIME: 2:00", GameMode.MOVES to "MOVES: 0/30", GameMode.ENDLESS to "SURVIVAL")) {
            mode = m
            repeat(3) { advance(16) } // compose, start the game, recompose
            rule.onNodeWithText(header).assertExists()
        }
        rule.onNodeWithText("60°").assertExists() // ENDLESS starts at 60 degrees
    }

    @Test
    fun aTapTapSwapOfAWholeRowScoresCountsAMoveAndRecordsBothAchievements() {
        // Swapping (0,3) with (1,3) fills row 0 with one weather type: a match of 8 worth 300.
        val vm = loaded("AAABAAAA", "CDCACDCD", *NO_MOVES.drop(2).toTypedArray(), score = 8588)
        show(vm, GameMode.MOVES)
        cell(0, 3).performClick()
        cell(1, 3).performClick()
        // Enough time for the swap, the removal and the view model's coroutines to finish.
        advance(250)
        rule.onNodeWithContentDescription("Score: 8888").assertExists()
        // One tap-tap swap counts as one of the 30 moves.
        rule.onNodeWithText("MOVES: 1/30").assertExists()
        assertTrue(secrets.hasAchievement(SecretsManager.ACHIEVEMENT_MATCH_8_ROW))
        assertTrue(secrets.hasAchievement(SecretsManager.ACHIEVEMENT_SCORE_8888))
    }

    @Test
    fun theHintButtonCosts50AndHighlightsTwoCells() {
        // Starting at 80, the hint's cost of 50 leaves 30.
        val vm = loaded(*ONE_MOVE, score = 80)
        show(vm, GameMode.MOVES)
        rule.onNodeWithContentDescription("Show hint").performClick()
        advance(16)
        rule.onNodeWithContentDescription("Score: 30").assertExists()
        // The highlighted pair is the same swap HintEngine finds for ONE_MOVE.
        assertEquals(Pair(Position(0, 2), Position(0, 3)), vm.gameState.value.hintPositions)
    }

    @Test
    fun inEndlessA666thBlockUnlocksCodeRedAndBlocksBeatTheHighScore() {
        var unlocked = false
        // Removing three blocks takes the count from 663 to 666. The test expects the shown score
        // to read 666 as well, which is above the high score of 665.
        val vm = loaded(*ONE_MOVE, mode = GameMode.ENDLESS, score = 60, blocks = 663)
        show(vm, GameMode.ENDLESS, highScore = 665, onCodeRed = { unlocked = true })
        // Swiping (0,2) to the right swaps it with (0,3), which makes the run of three in row 0.
        cell(0, 2).performTouchInput { swipeRight() }
        advance(250)
        rule.onNodeWithContentDescription("Score: 666").assertExists()
        assertTrue(unlocked && secrets.isThirdLayerUnlocked("codered_theme") && secrets.isThirdLayerUnlocked("codered_track"))
        // The text is matched as a substring and only the first hit is checked, because it may
        // appear more than once.
        rule.onAllNodesWithText("NEW HIGH SCORE!", substring = true)[0].assertExists()
    }

    @Test
    fun theCelebrationConfettiWaitsAboveTheTopOfTheScreen() {
        rule.mainClock.autoAdvance = false
        rule.setContent { HighScoreCelebration() }
        val emojis = listOf("\u2b50", "\ud83c\udf1f", "\u2728", "\ud83c\udfc6", "\u2600\ufe0f", "\ud83c\udf08", "\u26a1", "\ud83c\udf89")
        // For each particle glyph, collects the unclipped top edge of every node showing it, so
        // particles placed off screen still count.
        val tops = emojis.flatMap { e -> rule.onAllNodesWithText(e).let { n -> List(n.fetchSemanticsNodes().size) { n[it].getUnclippedBoundsInRoot().top } } }
        // The celebration is expected to draw 20 particles across all the glyphs together.
        assertEquals(20, tops.size)
        assertTrue("$tops", tops.all { it < 0.dp }) // each particle starts 50 dp above the top, not mid-screen
    }

    @Test
    fun theGameOverScreenShowsTheResultAndItsButtons() {
        // A finished game with a score of 1250 and 17 moves, passed in as the new high score.
        val vm = GameViewModel().apply { loadGame(GameState(score = 1250, moves = 17, isGameStarted = true, isGameOver = true)) }
        val clicks = mutableListOf<String>()
        rule.setContent {
            GameOverScreen(viewModel = vm, onPlayAgain = { clicks += "again" }, onMainMenu = { clicks += "menu" },
                isNewHighScore = true, highScore = 1250)
        }
        rule.onNodeWithText("GAME OVER").assertExists()
        rule.onNodeWithText("\ud83c\udfc6 NEW HIGH SCORE! \ud83c\udfc6").assertExists()
        rule.onNodeWithText("17").assertExists()
        rule.onNodeWithText("PLAY AGAIN").performClick()
        rule.onNodeWithText("MAIN MENU").performClick()
        // Both buttons call their own callback once, in the order they were clicked.
        assertEquals(listOf("again", "menu"), clicks)
    }
}
