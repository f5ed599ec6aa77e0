/*
 * Drives MainActivity under Robolectric on a 411 by 891 dp screen, launching it through
 * rule.launchApp with an optional game name and finding controls by text or content description.
 * Every launched scenario is kept so tearDown can close it. Each tap lets 300 ms of app time pass
 * before the next assertion.
 */
package com.zalmero

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalmero.data.SavedCell
import com.zalmero.data.SavedGame
import com.zalmero.data.SecretsManager
import com.zalmero.data.createStorage
import com.zalmero.engine.ONE_MOVE
import com.zalmero.engine.gridOf
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The app as its users run it: MainActivity, with or without a LAUNCH_GAME extra. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch(game: String? = null) {
        scenarios += rule.launchApp(game)
    }

    @After
    fun tearDown() = scenarios.forEach { it.close() } // an open one keeps the next test class's compose busy


    /**
     * Taps only the first node with this text, then lets 300 ms pass so the screen change the tap
     * starts is done.
     */
    private fun tap(text: String) {
        rule.onAllNodesWithText(text)[0].performClick()
        rule.advance(300)
    }

    @Test
    fun startsOnTheStartScreenAndEachModeButtonOpensItsGame() {
        launch()
        // Each mode is left through the pause menu's MAIN MENU, so the loop also checks that every
        // mode returns to the start screen asserted after it.
        for ((mode, header) in listOf("TIMED" to "TIME: 2:00", "MOVES" to "MOVES: 0/30", "ENDLESS" to "SURVIVAL")) {
            tap(mode)
            rule.onNodeWithText(header).assertExists()
            rule.onNodeWithContentDescription("Pause game").performClick()
            rule.advance(300)
            tap("MAIN MENU")
        }
        rule.onNodeWithText("SELECT FORECAST MODE").assertExists()
    }

    @Test
    fun launchGameOpensAModeOrAMiniGame() {
        launch("MOVES")
        rule.onNodeWithText("MOVES: 0/30").assertExists()
        // A second scenario starts in the same test. A fresh SecretsManager must then report the
        // unlock the mini-game grants on entry, so the unlock has to be held beyond the screen's
        // own instance.
        launch(SecretsManager.GAME_VIRUS)
        assertTrue(SecretsManager().isThirdLayerUnlocked(SecretsManager.UNLOCK_CODEFALL_THEME))
    }

    @Test
    fun pauseSaveAndMainMenuShowContinue() {
        launch()
        tap("MOVES")
        rule.onNodeWithContentDescription("Pause game").performClick()
        rule.advance(300)
        tap("SAVE GAME") // saving resumes the game
        rule.onNodeWithContentDescription("Pause game").performClick()
        rule.advance(300)
        tap("MAIN MENU")
        // Reaching MOVES: 0/30 through CONTINUE shows that the saved game was written and then
        // restored.
        tap("CONTINUE")
        rule.onNodeWithText("MOVES: 0/30").assertExists()
    }

    @Test
    fun aContinuedTimedGameEndsWithANewHighScoreShownAsBestAndPlayAgainStartsAfresh() {
        // The saved grid is built from the ONE_MOVE layout, with each cell's enum fields converted
        // to the names SavedCell stores.
        val grid = gridOf(*ONE_MOVE).map { row -> row.map { SavedCell(it.id, it.row, it.col, it.weatherType.name, it.specialType.name) } }
        // Writing the save straight into storage before launch makes the start screen offer
        // CONTINUE, which opens a game already at 500 points.
        createStorage("weather_match_scores").putString("saved_game",
            Json.encodeToString(SavedGame(500, 0, 0, 2, 5000, 1, "TIMED", true, grid)))
        launch()
        tap("CONTINUE")
        rule.onNodeWithContentDescription("Score: 500").assertExists()
        // 2.5 s of app time is enough for this saved game's clock to run out.
        rule.advance(2500)
        rule.onNodeWithText("GAME OVER").assertExists()
        rule.onNodeWithText("\ud83c\udfc6 NEW HIGH SCORE! \ud83c\udfc6").assertExists()
        tap("PLAY AGAIN")
        rule.onNodeWithText("TIME: 2:00").assertExists()
        rule.onNodeWithContentDescription("Score: 0").assertExists()
        rule.onNodeWithContentDescription("Pause game").performClick()
        rule.advance(300)
        tap("MAIN MENU")
        // Back on the start screen, the best shown is the 500 just scored, and no CONTINUE is
        // offered.
        rule.onNodeWithText("500°").assertExists()
        rule.onAllNodesWithText("CONTINUE").assertCountEquals(0)
    }
}
