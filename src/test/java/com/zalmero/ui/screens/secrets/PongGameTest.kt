package com.zalmero.ui.screens.secrets

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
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
        // The paddle is dragged to the half the ball is not in, so the wind scores every ball
        // that comes back; the player scores only when the wind paddle misses (serves are random).
        rule.onRoot().performTouchInput { down(ballCentre()); moveBy(Offset(0f, 3000f)) }
        var atTop = false
        for (frame in 0 until 3000) {
            if (shown("WIND WINS!") || shown("STORM CONQUERED!")) break
            val top = ballCentre().y > middle
            if (top != atTop) rule.onRoot().performTouchInput { moveBy(Offset(0f, if (top) -3000f else 3000f)) }
            atTop = top
            rule.mainClock.advanceTimeBy(16)
        }
        if (shown("WIND WINS!")) {
            assertTrue((0..4).any { shown("$it - 5") })
            assertEquals(6, secrets.getSecretGameHighScore("pong"))
            assertFalse(secrets.isThirdLayerUnlocked("pong_track_select"))
        } else {
            assertTrue((0..4).any { shown("5 - $it") })
            rule.onNodeWithText("Total Wins: 7").assertExists()
            assertEquals(7, secrets.getSecretGameHighScore("pong"))
            assertTrue(secrets.isThirdLayerUnlocked("pong_track_select"))
        }
    }
}
