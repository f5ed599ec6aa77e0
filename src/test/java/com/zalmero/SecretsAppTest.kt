package com.zalmero

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalmero.data.SecretsManager
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The secret menu, the developer room and the mini-games as reached through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SecretsAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val secrets = SecretsManager()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private fun launch() = rule.launchApp().also { scenarios += it }

    @After
    fun tearDown() = scenarios.forEach { it.close() } // an open one keeps the next test class's compose busy


    /** Taps [text]; a row below the fold is clicked through its semantics (scrolling waits on frames). */
    private fun tap(text: String, belowFold: Boolean = false) {
        rule.onAllNodesWithText(text)[0].apply { if (belowFold) performSemanticsAction(SemanticsActions.OnClick) else performClick() }
        rule.advance(300)
    }

    @Test
    @Config(qualifiers = "w411dp-h2600dp") // the archive is a lazy list: tall enough to hold every row
    fun achievementsOpenTheSecretMenuWhoseDeveloperRoomRecordsItsTrackAndSevenWelcomeTapsOpenVirus() {
        secrets.unlockSecret("dev_room")
        launch()
        tap("OPTIONS", belowFold = true); tap("EXTRAS"); tap("ACHIEVEMENTS")
        rule.onNodeWithText("1 / 16 DISCOVERED").assertExists()
        tap("Developer Room", belowFold = true)
        assertTrue(secrets.isThirdLayerUnlocked(SecretsManager.UNLOCK_DEV_ROOM_TRACK))
        repeat(7) { tap("> WELCOME, STORM CHASER") }
        rule.onNodeWithText("INFECTED").assertExists()
        // EXIT goes back the way the player came: to the room.
        tap("EXIT")
        rule.onNodeWithText("> WELCOME, STORM CHASER").assertExists()
    }

    @Test
    fun aMiniGameButtonOpensItsGameWhoseExitReturnsToTheStartShowingTheSavedBest() {
        secrets.unlockSecret("storm_chaser")
        launch()
        rule.onAllNodesWithContentDescription("SNAKE, Classic snake game").assertCountEquals(1)
        tap("SNAKE", belowFold = true)
        rule.advance(5000) // left alone, the snake runs into the wall
        rule.onNodeWithText("STORM PASSED").assertExists()
        tap("EXIT")
        val best = secrets.getSecretGameHighScore("snake") // food may lie in the snake's way
        rule.onAllNodesWithContentDescription("SNAKE, Classic snake game. Best: $best").assertCountEquals(1)
    }

    @Test
    fun launchGameOpensEachMiniGame() {
        for ((game, text) in listOf(SecretsManager.GAME_SNAKE to "SNAKE RADAR", SecretsManager.GAME_PONG to "YOU",
            SecretsManager.GAME_BREAKOUT to "LIVES", SecretsManager.GAME_VIRUS to "INFECTED",
            SecretsManager.GAME_MEMORY_MATCH to "MEMORY MATCH", SecretsManager.GAME_UPPER_ATMOSPHERE to "SHIELDS")) {
            rule.launchApp(game).use { rule.onNodeWithText(text).assertExists() }
        }
    }
}
