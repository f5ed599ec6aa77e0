package com.zalmero.ui.screens.secrets

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyPress
import com.zalmero.createScreenRule
import com.zalmero.data.SecretsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnakeGameTest {
    @get:Rule val rule = createScreenRule()
    private val secrets = SecretsManager()
    private val keys = mapOf('U' to NativeKeyEvent.KEYCODE_DPAD_UP, 'D' to NativeKeyEvent.KEYCODE_DPAD_DOWN,
        'L' to NativeKeyEvent.KEYCODE_DPAD_LEFT, 'R' to NativeKeyEvent.KEYCODE_DPAD_RIGHT)
    private val moves = mapOf('U' to (0 to -1), 'D' to (0 to 1), 'L' to (-1 to 0), 'R' to (1 to 0))
    private val opposite = mapOf('U' to 'D', 'D' to 'U', 'L' to 'R', 'R' to 'L')

    private fun press(dir: Char) =
        rule.onRoot().performKeyPress(KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_DOWN, keys.getValue(dir))))

    /** Starts the game; the clock then sits half a tick after each move. */
    private fun start() {
        rule.mainClock.autoAdvance = false
        rule.setContent { CommonSnakeGameScreen(onBack = {}, secretsManager = secrets) }
        rule.mainClock.advanceTimeBy(100, ignoreFrameDuration = true)
    }

    private fun gameOver() = rule.onAllNodes(androidx.compose.ui.test.hasText("STORM PASSED")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun eatingScoresTenAndGrowsSoATightTurnHitsTheTail() {
        start()
        // Right to the wall, up to row 0, then a serpentine over rows 0..14: every cell is visited,
        // so the food is found wherever it was placed.
        val path = "R".repeat(7) + "U".repeat(7) + "L".repeat(14) +
            (1..14).joinToString("") { "D" + (if (it % 2 == 1) "R" else "L").repeat(14) }
        var x = 7; var y = 7; var dir = 'R'
        for (d in path) {
            if (d != dir) press(d)
            dir = d; x += moves.getValue(d).first; y += moves.getValue(d).second
            rule.mainClock.advanceTimeBy(200, ignoreFrameDuration = true)
            check(!gameOver()) { "dead at $x,$y" }
            if (rule.onAllNodes(androidx.compose.ui.test.hasText("10°")).fetchSemanticsNodes().isNotEmpty()) break
        }
        rule.onNodeWithText("10°").assertExists()
        // A square turn (sideways, back, sideways back) enters the cell behind the old head. A
        // three-cell snake has left it; the grown four-cell one still covers it.
        val side = listOf('U', 'D', 'L', 'R').first { it != dir && it != opposite[dir] &&
            (x + moves.getValue(it).first) in 0..14 && (y + moves.getValue(it).second) in 0..14 }
        for (d in listOf(side, opposite.getValue(dir), opposite.getValue(side))) {
            press(d)
            rule.mainClock.advanceTimeBy(195, ignoreFrameDuration = true) // eating took 5 ms off the tick
        }
        assertTrue(gameOver())
        assertTrue(secrets.getSecretGameHighScore("snake")!! >= 10)
    }

    @Test
    fun runningIntoTheWallEndsTheGameAndSavesTheBest() {
        start()
        rule.onNodeWithText("BEST").assertDoesNotExist()
        // Head from column 7 to 14 in 7 ticks, into the wall on the 8th. Food placed in its way takes
        // 5 ms off each later tick, so even food on every cell brings the 8th tick only to 1460 ms.
        rule.mainClock.advanceTimeBy(7 * 200 - 100, ignoreFrameDuration = true)
        assertEquals(false, gameOver())
        rule.mainClock.advanceTimeBy(300, ignoreFrameDuration = true)
        assertTrue(gameOver())
        rule.onNodeWithText("BEST").assertExists()
        assertTrue(secrets.getSecretGameHighScore("snake") != null)
    }
}
