/*
 * Launches MainActivity with launchApp and moves through the start screen by tapping text,
 * checking what SettingsManager and SecretsManager then store and what color the window's status
 * bar shows. Preconditions are written through fresh manager instances before launch, since the
 * app reads them on start. `tap` clicks the first node with the given text and by default lets 300
 * ms pass so a menu can settle. `lock` drives the combination icons, and `statusBarColor` reads
 * the color on the main thread.
 */
package com.zalmero

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.graphics.toArgb
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalmero.data.SecretsManager
import com.zalmero.data.SettingsManager
import com.zalmero.model.WeatherType.MOON
import com.zalmero.model.WeatherType.RAIN
import com.zalmero.model.WeatherType.SUNNY
import com.zalmero.ui.theme.InvertedBackgroundLight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The start screen's extras as MainActivity joins them: lock, options, themes, effects, achievements, ticker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartExtrasAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The inverted theme's background as an ARGB int, comparable with what the window's status bar
     * reports.
     */
    private val inverted = InvertedBackgroundLight.toArgb()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch() {
        scenario = rule.launchApp()
    }


    private fun tap(text: String, ms: Long = 300) {
        rule.onAllNodesWithText(text)[0].performClick()
        rule.advance(ms)
    }

    private fun statusBarColor(): Int {
        var color = 0
        // onActivity runs the block before it returns, so `color` is already set when it is read.
        scenario.onActivity { color = it.window.statusBarColor }
        return color
    }

    // Taps the k-th lock icon n times (each tap moves it to the next weather type).
    private fun lock(vararg taps: Pair<Int, Int>) = taps.forEach { (k, n) ->
        repeat(n) {
            // Matched by substring, so a description need only contain this prefix; k counts the
            // matching icons in tree order.
            rule.onAllNodes(hasContentDescription("Combination icon", substring = true))[k].performClick()
            rule.advance(100)
        }
    }

    @Test
    fun theLockShowsVirusAndTheDefaultSequenceResetsProgress() {
        // Seven stored icons ending in MOON; with solar_flare found, a single tap completes the
        // developer-room sequence.
        SecretsManager().apply { unlockSecret("solar_flare"); saveIconStates(listOf(SUNNY, RAIN, SUNNY, RAIN, SUNNY, RAIN, MOON)) }
        launch()
        rule.onNodeWithText("VIRUS").assertDoesNotExist()
        lock(6 to 1) // SUNNY RAIN SUNNY RAIN SUNNY RAIN SUNNY: the developer room
        rule.onNodeWithText("VIRUS").assertExists()
        // The seven types form a cycle, so taps add modulo 7: icon 1 goes from RAIN six steps on,
        // wrapping past MOON, to CLOUDY.
        lock(1 to 6, 2 to 2, 3 to 1, 4 to 4, 5 to 3, 6 to 6) // back to SUNNY CLOUDY RAIN STORM SNOW TORNADO MOON
        rule.onNodeWithText("VIRUS").assertDoesNotExist()
        tap("OPTIONS")
        tap("EFFECTS")
        rule.onNodeWithText("INVERTED").assertDoesNotExist() // solar flare is found no more
    }

    @Test
    fun optionsStoreTheMusicVolumeAndFactoryResetClearsIt() {
        launch()
        tap("OPTIONS")
        // The first slider on the options screen is the music volume; SetProgress moves it to 0.8
        // without a drag.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        rule.advance(300)
        assertEquals(0.8f, SettingsManager().musicVolume, 0.001f)
        tap("EXTRAS")
        tap("FACTORY RESET")
        // Factory reset brings the volume back to its 0.5 default, which the AUDIO screen shows as
        // 50%.
        assertEquals(0.5f, SettingsManager().musicVolume, 0.001f)
        tap("AUDIO")
        rule.onNodeWithText("50%").assertExists()
    }

    @Test
    fun startsInTheStoredTheme_anUnlockedThemeIsShownToggledStoredAndPaintsTheApp() {
        SecretsManager().unlockSecret("solar_flare")
        SettingsManager().isInvertedThemeEnabled = true
        launch()
        // The stored inverted flag is applied at start, before any tap.
        assertEquals(inverted, statusBarColor())
        tap("OPTIONS")
        tap("EFFECTS")
        // CODE RED has not been unlocked, so it is not offered.
        rule.onNodeWithText("CODE RED").assertDoesNotExist()
        tap("INVERTED")
        // Tapping the active theme turns it off, both in storage and on the status bar.
        assertFalse(SettingsManager().isInvertedThemeEnabled)
        assertNotEquals(inverted, statusBarColor())
    }

    @Test
    fun drizzleOnceUnlockedIsStoredAndStartsTheAmbientRain() {
        val created = mutableListOf<DataSource>()
        // Each source a MediaPlayer is given is recorded, so the creation of the rain loop can be
        // checked.
        ShadowMediaPlayer.setMediaInfoProvider { created += it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        SecretsManager().unlockSecret("drizzle")
        launch()
        tap("OPTIONS")
        tap("EFFECTS")
        tap("DRIZZLE")
        assertTrue(SettingsManager().isDrizzleEnabled)
        assertTrue(DataSource.toDataSource("android.resource://${context.packageName}/${R.raw.rain_ambient_1}") in created)
    }

    @Test
    fun eightTitleTapsRecordTheAchievementListedInTheSecretMenu() {
        SecretsManager().unlockSecret("drizzle") // the options offer ACHIEVEMENTS once a secret is found
        launch()
        // Seven taps 100 ms apart fall short, and only the eighth records the achievement.
        repeat(7) { tap("Jazzy On The 8s", 100) }
        assertFalse(SecretsManager().hasAchievement(SecretsManager.ACHIEVEMENT_TITLE_TAP_8))
        tap("Jazzy On The 8s")
        assertTrue(SecretsManager().hasAchievement(SecretsManager.ACHIEVEMENT_TITLE_TAP_8))
        tap("OPTIONS")
        tap("EXTRAS")
        tap("ACHIEVEMENTS")
        rule.mainClock.autoAdvance = true // scrolling waits for frames
        // performScrollToNode fails unless a node with this text is in the list, so reaching it
        // shows that the achievement is listed.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Persistent"))
    }

    @Test
    fun theCreditsTickerScrolls() {
        launch()
        // The ticker is found by part of its text; after one second its left edge has moved
        // further left.
        val ticker = rule.onNodeWithText("Jordan Vale", substring = true)
        val left = ticker.fetchSemanticsNode().positionInRoot.x
        rule.advance(1000)
        assertTrue(ticker.fetchSemanticsNode().positionInRoot.x < left)
    }
}
