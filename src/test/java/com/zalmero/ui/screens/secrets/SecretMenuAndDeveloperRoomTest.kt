/*
 * Drives the secret menu and the developer room under Robolectric, each test composing one screen
 * against a SecretsManager held by the test instance. The menu test seeds two unlocked secrets and
 * a Snake best before composing, then checks the discovered count, that unlocked names show while
 * locked rows are masked, and that clicking a row hands its key to onSelectSecret. The developer
 * room test checks that composing the screen alone unlocks a third-layer track and that the virus
 * callback fires on the seventh tap of the welcome line and not before.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.zalmero.createScreenRule
import com.zalmero.data.SecretsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecretMenuAndDeveloperRoomTest {

    @get:Rule
    val rule = createScreenRule()

    private val secrets = SecretsManager()

    @Test
    fun menuCountsNamesAndMasksSecretsAndShowsAGameBestOnItsRow() {
        secrets.unlockSecret("night_mode")
        secrets.unlockSecret("storm_chaser")
        secrets.saveSecretGameScore(SecretsManager.GAME_SNAKE, 42)
        // Stays null until a row is clicked, so the later assertEquals proves the click reached
        // the callback.
        var selected: String? = null
        rule.setContent { SecretMenuScreen(secretsManager = secrets, onBack = {}, onSelectSecret = { selected = it }) }
        rule.onNodeWithText("2 / 16 DISCOVERED").assertExists()
        rule.onNodeWithText("Night Mode").assertExists()
        // Locked secrets show "???" in place of their names; one such row is enough here.
        rule.onAllNodesWithText("???")[0].assertExists()
        // Storm Chaser opens Snake, so the best saved under "snake" shows on its row.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Storm Chaser"))
        // In the merged tree all three matchers must hold on one node, so the best score has to
        // sit inside the clickable Storm Chaser row.
        rule.onNode(hasText("Storm Chaser") and hasText("BEST") and hasText("42")).performClick()
        assertEquals("storm_chaser", selected)
    }

    @Test
    fun developerRoomUnlocksItsTrackAndSevenWelcomeTapsOpenVirus() {
        var virusOpened = 0
        rule.setContent { DeveloperRoomScreen(onBack = {}, secretsManager = secrets, onNavigateToVirus = { virusOpened++ }) }
        // Checked straight after setContent, before any tap, so composing the room is what unlocks
        // the track.
        assertTrue(secrets.isThirdLayerUnlocked("dev_room_track"))
        repeat(6) { rule.onNodeWithText("> WELCOME, STORM CHASER").performClick() }
        assertEquals(0, virusOpened)
        rule.onNodeWithText("> WELCOME, STORM CHASER").performClick()
        assertEquals(1, virusOpened)
    }
}
