package com.zalmero.ui.screens.secrets

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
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
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp") // a field taller than two paddles
class PongGameTest {
    @get:Rule val rule = createScreenRule()
    private val secrets = SecretsManager()

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun firstToFiveEndsTheMatch_aWinIsSavedAndTheSeventhUnlocksTrackSelect() {
        secrets.saveSecretGameScore("pong", 6)
        rule.mainClock.autoAdvance = false
        rule.setContent { CommonPongGameScreen(onBack = {}, secretsManager = secrets) }
        rule.mainClock.advanceTimeBy(32)
        val ball = rule.onNodeWithText("\uD83C\uDF2A\uFE0F")
        fun ballCentre() = ball.fetchSemanticsNode().boundsInRoot.center
        val middle = ballCentre().y // the ball is served from the middle of the field
        // The player's paddle starts, as after each rematch, level with the ball. It is dragged by
        // known amounts and kept between the highest and lowest balls seen, so the field never clamps it.
        var paddle = middle
        var (highest, lowest) = middle to middle
        fun grab() = rule.onRoot().performTouchInput {
            down(ballCentre()); moveBy(Offset(0f, 200f)); moveBy(Offset(0f, viewConfiguration.touchSlop - 200f))
            paddle = middle
        }
        fun moveTo(y: Float) {
            val to = y.coerceIn(minOf(middle, highest + 30), maxOf(middle, lowest - 30))
            rule.onRoot().performTouchInput { moveBy(Offset(0f, to - paddle)) }
            paddle = to
        }
        // The wind's paddle follows the ball at half its speed across, so it can miss only balls
        // steeper than that: the player returns those and lets shallow balls and long rallies pass.
        // Each serve's angle is random and about two matches in five are won, so the bound of 100
        // lost matches is never reached.
        grab()
        var last = ballCentre()
        var steepness = 0f
        var rally = 0
        var losses = 0
        while (!shown("STORM CONQUERED!") && losses < 100) {
            if (shown("WIND WINS!")) {
                assertTrue((0..4).any { shown("$it - 5") })
                assertEquals(6, secrets.getSecretGameHighScore("pong"))
                assertFalse(secrets.isThirdLayerUnlocked("pong_track_select"))
                rule.onRoot().performTouchInput { up() }
                rule.onNodeWithText("REMATCH").performClick()
                rule.mainClock.advanceTimeBy(16)
                grab()
                last = ballCentre()
                losses++
            }
            rule.mainClock.advanceTimeBy(16) // one or two steps of the game's loop
            val now = ballCentre()
            val step = now - last
            last = now
            highest = minOf(highest, now.y)
            lowest = maxOf(lowest, now.y)
            if (abs(step.x) > 20) rally = 0 else { rally++; if (step.x != 0f) steepness = abs(step.y / step.x) }
            if (step.x < 0) moveTo(if (steepness > 0.55f && rally < 1000) now.y else if (now.y > middle) highest else lowest)
        }
        assertTrue((0..4).any { shown("5 - $it") })
        rule.onNodeWithText("Total Wins: 7").assertExists()
        assertEquals(7, secrets.getSecretGameHighScore("pong"))
        assertTrue(secrets.isThirdLayerUnlocked("pong_track_select"))
    }
}
