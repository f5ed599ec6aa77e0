/*
 * Tests CommonMemoryMatchGameScreen, which deals 16 cards. flip taps a card and reads its face
 * once the animation is done, turn plays two cards and waits until a mismatch has turned back
 * over, and play learns the whole board in eight turns and then finishes in a chosen number of
 * turns. The tests check the score of 100 minus 5 for each turn over eight, the saved best score,
 * the master-layer unlock (missed at 17 turns and reached with at most 16), and the pause menu's
 * restart and exit.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalmero.createScreenRule
import com.zalmero.data.SecretsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp") // all 16 cards on screen
class MemoryMatchGameTest {
    @get:Rule val rule = createScreenRule()
    private val secrets = SecretsManager()
    /**
     * Clickable nodes inside the scrollable grid, which leaves out header buttons such as PAUSE.
     * The getter queries the tree again on every use.
     */
    private val cards get() = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))

    private fun flip(i: Int): String {
        cards[i].performClick()
        rule.mainClock.advanceTimeBy(400) // past the 300 ms flip
        // The card's shown text is the first Text value in its semantics.
        return cards[i].fetchSemanticsNode().config[SemanticsProperties.Text].first().text
    }

    /** PAUSE, then the pause menu's RESTART. */
    private fun restart() {
        rule.onNodeWithText("PAUSE").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithContentDescription("RESTART").performClick()
        rule.mainClock.advanceTimeBy(500)
    }

    /** One turn; a mismatch has turned back over when this returns. */
    private fun turn(i: Int, j: Int): Boolean {
        // Both cards are flipped before they are compared, so both are face up at once, as in a
        // real turn.
        val same = flip(i) == flip(j)
        // Waits long enough for a mismatched pair to turn back over before the next turn.
        rule.mainClock.advanceTimeBy(1500)
        return same
    }

    /**
     * Learns the board by turning cards 0-1, 2-3 … (8 turns), turns two different cards back
     * over until [turns] would be reached, then matches what is left, one turn a pair.
     */
    private fun play(turns: Int? = null): Int {
        val icons = HashMap<Int, String>()
        val left = mutableListOf<Int>()
        for (k in 0 until 8) {
            // If the first seven turns all matched, the last two cards must be a pair. That would
            // leave no mismatched cards to spend extra turns on, so the game is restarted with a
            // new deal.
            if (k == 7 && left.isEmpty() && turns != null) { // a deal in pairs would end in 8 turns: deal again
                restart()
                return play(turns)
            }
            icons[2 * k] = flip(2 * k); icons[2 * k + 1] = flip(2 * k + 1)
            // Only mismatched cards are kept. A matched pair stays face up and is out of play.
            if (icons[2 * k] != icons[2 * k + 1]) left += listOf(2 * k, 2 * k + 1)
            rule.mainClock.advanceTimeBy(1500)
        }
        // Each icon among the remaining cards appears on exactly two of them, so grouping by icon
        // and chunking gives the pairs still to be matched.
        val pairs = left.groupBy { icons[it] }.values.flatMap { it.chunked(2) }
        // The number of turns to waste. For 17 turns with 4 pairs left, that is 17 - 8 - 4 = 5.
        repeat((turns ?: 0) - 8 - pairs.size) {
            // The first remaining card is played with a card of a different icon, so the turn is
            // always a mismatch.
            assertFalse(turn(pairs[0][0], pairs.first { icons[it[0]] != icons[pairs[0][0]] }[0]))
        }
        pairs.forEach { assertTrue(turn(it[0], it[1])) }
        // Without a target, the total is the eight learning turns plus one turn for each remaining
        // pair.
        return turns ?: (8 + pairs.size)
    }

    @Test
    fun scoreLosesFivePerTurnOverEightAndSixteenTurnsUnlockTheMasterLayer() {
        rule.mainClock.autoAdvance = false
        rule.setContent { CommonMemoryMatchGameScreen(onBack = {}, secretsManager = secrets) }
        rule.mainClock.advanceTimeBy(100)
        assertEquals(16, cards.fetchSemanticsNodes().size)

        play(turns = 17)
        rule.onNodeWithText("Turns: 17").assertExists()
        rule.onNodeWithText("NEW RECORD!").assertExists()
        assertEquals(55, secrets.getSecretGameHighScore("memory_match")) // 100 - (17 - 8) * 5
        assertFalse(secrets.isThirdLayerUnlocked("memory_match_master"))

        rule.onNodeWithText("PLAY AGAIN").performClick()
        rule.mainClock.advanceTimeBy(500)
        // play() without a target takes at most 8 + 8 turns, which is enough for the master layer.
        val turns = play() // at most 8 + 8
        rule.onNodeWithText("Turns: $turns").assertExists()
        // For example, 12 turns gives 100 - 4 * 5 = 80.
        assertEquals(100 - (turns - 8) * 5, secrets.getSecretGameHighScore("memory_match"))
        rule.onNodeWithText("${100 - (turns - 8) * 5}").assertExists() // BEST
        assertTrue(secrets.isThirdLayerUnlocked("memory_match_master"))
    }

    @Test
    fun aRestartWhileAPairIsJudgedLeavesTheCardsPlayable() {
        rule.mainClock.autoAdvance = false
        rule.setContent { CommonMemoryMatchGameScreen(onBack = {}, secretsManager = secrets) }
        rule.mainClock.advanceTimeBy(100)
        flip(0)
        // The second card is tapped but not waited on, so the pair is still being judged when the
        // restart comes.
        cards[1].performClick()
        rule.mainClock.advanceTimeBy(50) // within the 300 or 1000 ms the pair is judged
        restart()
        // After the restart a card turns face up and shows its icon, not ?.
        assertNotEquals("?", flip(0))
    }

    @Test
    fun pauseMenuRestartsTheGameAndExits() {
        var exited = false
        rule.mainClock.autoAdvance = false
        rule.setContent { CommonMemoryMatchGameScreen(onBack = { exited = true }, secretsManager = secrets) }
        rule.mainClock.advanceTimeBy(100)
        turn(0, 1)
        rule.onNodeWithText("1").assertExists() // TURNS
        rule.onNodeWithText("PAUSE").performClick()
        rule.mainClock.advanceTimeBy(100)
        // The game title shows twice while paused, once in the header and once as the menu's
        // title.
        assertEquals(2, rule.onAllNodes(hasText("MEMORY MATCH")).fetchSemanticsNodes().size) // header and menu title
        rule.onNodeWithText("PAUSED").assertExists()
        rule.onNodeWithContentDescription("RESTART").performClick()
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("PAUSED").assertDoesNotExist()
        // The restart sets the turn counter back to 0.
        rule.onNodeWithText("0").assertExists()
        rule.onNodeWithText("PAUSE").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithContentDescription("EXIT").performClick()
        assertTrue(exited)
    }
}
