/*
 * Plays BreakoutGameScreen through to the end by tapping launch whenever the ball waits, stepping
 * the paused compose clock one second at a time. The screen width set by each test's Config
 * decides the result: on the narrow field the paddle never misses and the game is won, and on the
 * wide one all three lives are lost. Afterwards the tests check the end screen, the high score
 * saved through SecretsManager and whether breakout_theme was unlocked.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalmero.createScreenRule
import com.zalmero.data.SecretsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class BreakoutGameScreenTest {
    @get:Rule val rule = createScreenRule()
    private val secrets = SecretsManager()

    /**
     * True when at least one node shows exactly this text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Launches whenever the ball waits, until the game ends; returns the number of launches. */
    private fun playToEnd(): Int {
        rule.mainClock.autoAdvance = false
        rule.setContent { BreakoutGameScreen(onBack = {}, secretsManager = secrets) }
        var launches = 0
        var seconds = 0
        // The loop ends when the end screen's NEW FORECAST appears, or after 900 simulated seconds
        // so a stuck game cannot loop for ever.
        while (!shown("NEW FORECAST") && seconds < 900) {
            if (shown("TAP TO LAUNCH")) { rule.onNodeWithText("TAP TO LAUNCH").performClick(); launches++ }
            rule.mainClock.advanceTimeBy(1000)
            seconds++
        }
        return launches
    }

    // The field is narrower than the paddle's reach, so the paddle never misses.
    @Test
    @Config(qualifiers = "w140dp-h900dp-mdpi")
    fun victorySavesScoreAndUnlocksBreakoutTheme() {
        // A single launch means the ball was never lost. Clearing every block scores 350.
        assertEquals(1, playToEnd())
        rule.onNodeWithText("CLEAR SKIES!").assertExists()
        rule.onNodeWithText("SCORE: 350").assertExists()
        assertEquals(350, secrets.getSecretGameHighScore("breakout"))
        assertTrue(secrets.isThirdLayerUnlocked("breakout_theme"))
    }

    @Test
    @Config(qualifiers = "w400dp-h900dp-mdpi")
    fun losingThreeLivesEndsTheGame() {
        // Three launches, one for each life.
        assertEquals(3, playToEnd())
        rule.onNodeWithText("FORECAST FAILED").assertExists()
        // The losing score is not fixed, so the test reads the saved high score and expects the
        // end screen to show the same number.
        val score = secrets.getSecretGameHighScore("breakout")
        rule.onNodeWithText("SCORE: $score").assertExists()
        assertFalse(secrets.isThirdLayerUnlocked("breakout_theme"))
    }
}
