/*
 * Tests the upper-atmosphere meteor game with the test clock under manual control. start() stops
 * auto-advance, composes the screen and skips the countdown, and every later step of the game
 * happens only when the test moves the clock. shields() reads the shield count as the text node
 * that follows "SHIELDS" in semantics order, and advanceUntil steps time in 100 ms slices until a
 * condition holds. Each test forces its outcome through the screen size in its Config qualifiers:
 * a field so tall that no meteor arrives, or one so narrow that every meteor hits.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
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

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpperAtmosphereScreenTest {
    @get:Rule val rule = createScreenRule()
    private val secrets = SecretsManager()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun press(key: Key) = rule.onRoot().performKeyInput { pressKey(key) }

    /** The number under SHIELDS, the text that follows it on screen. */
    private fun shields(): String {
        // Collects every text node in traversal order, joining a node's text parts into one string
        // so the label and its number sit next to each other.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        return texts[texts.indexOf("SHIELDS") + 1]
    }

    private fun advanceUntil(done: () -> Boolean) {
        var steps = 0
        // The cap of 3000 slices, 300 s of test time, ends the loop when the condition never
        // holds; the caller's assertion then fails instead of hanging.
        while (!done() && steps++ < 3000) rule.mainClock.advanceTimeBy(100)
    }

    private fun start() {
        rule.mainClock.autoAdvance = false
        rule.setContent { UpperAtmosphereScreen(onBack = {}, secretsManager = secrets) }
        rule.mainClock.advanceTimeBy(3500) // countdown
    }

    // Meteors fall by wall-clock time; on a field 64000 px tall none reaches the ship while the
    // test clock runs, so each round ends by surviving the 45 seconds.
    @Test
    @Config(qualifiers = "w400dp-h16000dp-xxxhdpi")
    fun winScoresBasePlusUnusedChargesAndAPerfectRunUnlocks() {
        start()
        press(Key.P)
        press(Key.Spacebar) // no shield while paused
        // The space press while paused spent nothing, so all three charges remain.
        assertEquals("3", shields())
        press(Key.P)
        press(Key.Spacebar)
        // After resuming, one press raises a shield and spends a charge: 3 becomes 2.
        assertEquals("2", shields())
        // Covers the 45-second round with room to spare, so the win screen is up.
        rule.mainClock.advanceTimeBy(47_000)
        rule.onNodeWithText("MISSION COMPLETE").assertExists()
        rule.onNodeWithText("SCORE: 550").assertExists() // 450 + 2 * 50
        assertFalse(shown("PERFECT RUN!") || secrets.isThirdLayerUnlocked("upper_atmosphere_perfect"))

        rule.onNodeWithText("PLAY AGAIN").performClick()
        // A new countdown and round, this time with no shield used, so all three charges count and
        // the perfect bonus applies.
        rule.mainClock.advanceTimeBy(3500 + 47_000)
        rule.onNodeWithText("PERFECT RUN!").assertExists()
        rule.onNodeWithText("SCORE: 800").assertExists() // 450 + 3 * 50 + 200
        // 800 beats the earlier 550, so it becomes the saved best.
        assertEquals(800, secrets.getSecretGameHighScore("upper_atmosphere"))
        assertTrue(secrets.isThirdLayerUnlocked("upper_atmosphere_perfect"))
    }

    // On a field narrower than the ship plus a meteor, every meteor hits.
    @Test
    @Config(qualifiers = "w100dp-h800dp-mdpi")
    fun aHitWithoutShieldSpendsAChargeAndAHitWithNoneLeftEndsTheRun() {
        start()
        // The first hit without a shield up changes the count from 3.
        advanceUntil { shields() != "3" }
        // One hit costs exactly one charge.
        assertEquals("2", shields())
        assertFalse(shown("MISSION FAILED"))
        advanceUntil { shown("MISSION FAILED") }
        // The run fails only once every charge is gone.
        assertEquals("0", shields())
        val best = secrets.getSecretGameHighScore("upper_atmosphere")
        // The failure screen's score matches the stored best, so a failed run still records its
        // score.
        rule.onNodeWithText("SCORE: $best").assertExists()
    }
}
