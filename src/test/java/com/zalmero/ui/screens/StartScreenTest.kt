/*
 * Compose UI tests for StartScreen: the mode buttons, the seven-icon combination lock that unlocks
 * secrets, and the options panel with volume, theme toggles and track previews. A real
 * AudioManager runs over Robolectric's ShadowMediaPlayer. Its media info provider records every
 * data source a player is created with, so a test can tell which track is playing. SettingsManager
 * and SecretsManager are shared with the screen so the tests can check what it saved, and the
 * composed View is captured so topLeftPixel can sample what is drawn.
 */
package com.zalmero.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.zalmero.audio.AudioManager
import com.zalmero.advance
import com.zalmero.createScreenRule
import com.zalmero.data.SecretsManager
import com.zalmero.data.SettingsManager
import com.zalmero.model.GameMode
import com.zalmero.model.WeatherType.SNOW
import com.zalmero.model.WeatherType.STORM
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// Phone-sized, so the whole seven-icon lock is on screen
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    @get:Rule val rule = createScreenRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val settings = SettingsManager()
    private val secrets = SecretsManager()
    private lateinit var audio: AudioManager
    // Every MediaPlayer.create asks the provider, so the last entry is what plays now.
    private val created = mutableListOf<DataSource>()
    private lateinit var view: View

    /**
     * Builds the same android.resource URI that playing a raw resource produces, so it compares
     * equal to an entry in created.
     */
    private fun raw(resId: Int) = DataSource.toDataSource("android.resource://${context.packageName}/$resId")

    @Before
    fun setUp() {
        // ShadowMediaPlayer.MediaInfo takes a duration and a preparation delay, so every media
        // item is given 1000 ms of length and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { created += it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        audio = AudioManager(context)
    }

    @After
    fun tearDown() = audio.release()

    private fun show(
        onStartGame: (GameMode) -> Unit = {},
        purpleUnlocked: () -> Boolean = { false },
        onPurpleThemeToggle: (Boolean) -> Unit = {}
    ) = rule.setContent {
        view = LocalView.current
        StartScreen(
            onStartGame = onStartGame,
            audioManager = audio,
            settingsManager = settings,
            secretsManager = secrets,
            isPurpleThemeUnlocked = purpleUnlocked(),
            onPurpleThemeToggle = onPurpleThemeToggle
        )
    }

    /**
     * The options button may be below the visible area, so it is scrolled into view before the
     * click.
     */
    private fun openOptions() = rule.onNodeWithText("OPTIONS").performScrollTo().performClick()

    /**
     * The description is matched as a substring because it also names the icon's current weather.
     * k is the icon's place in semantics order.
     */
    private fun lockIcon(k: Int) = rule.onAllNodes(hasContentDescription("Combination icon", substring = true))[k]

    // Taps the k-th lock icon (a tap moves it to the next weather type) n times.
    private fun tapLock(k: Int, n: Int) = repeat(n) { lockIcon(k).performClick() }

    /**
     * Draws the whole root view into a bitmap and reads the pixel at (4,4). This needs the NATIVE
     * graphics mode that the flare test turns on.
     */
    private fun topLeftPixel(): Int {
        val root = view.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return bitmap.getPixel(4, 4)
    }

    @Test
    fun showsTheThreeModesAndStartsTheTappedOne() {
        var started: GameMode? = null
        show(onStartGame = { started = it })
        // Every GameMode entry has a button labelled with its displayName.
        GameMode.entries.forEach { rule.onNodeWithText(it.displayName).assertExists() }
        rule.onNodeWithText("MOVES").performScrollTo().performClick()
        assertEquals(GameMode.MOVES, started)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theLockUnlocksSecrets_solarFlareFlashesAndDevRoomShowsVirusAtOnce() {
        show()
        assertNotEquals(Color.WHITE, topLeftPixel())
        // From the default SUNNY CLOUDY RAIN STORM SNOW TORNADO MOON to seven SUNNY
        for (k in 1..5) tapLock(k, 7 - k)
        // The clock is frozen before the last tap so the flare's first white frames can be sampled
        // before they fade.
        rule.mainClock.autoAdvance = false
        tapLock(6, 1)
        // One frame for the tap, one for the unlock, one for the flare (white for its first 100 ms)
        repeat(4) { rule.mainClock.advanceTimeByFrame(); rule.waitForIdle() }
        assertTrue(secrets.isSecretUnlocked("solar_flare"))
        assertEquals(Color.WHITE, topLeftPixel())
        rule.mainClock.autoAdvance = true
        // SUNNY RAIN SUNNY RAIN SUNNY RAIN SUNNY: the developer room, which unlocks VIRUS
        rule.onNodeWithText("VIRUS").assertDoesNotExist()
        // Two taps move icons 1, 3 and 5 from SUNNY through CLOUDY to RAIN.
        for (k in listOf(1, 3, 5)) tapLock(k, 2)
        rule.onNodeWithText("VIRUS").assertExists()
    }

    @Test
    fun anIconChangedSoonAfterAnUnlockEndsTheEnlargedHighlight() {
        // Six SNOW icons and a STORM, so one tap on the last icon completes seven SNOW.
        secrets.saveIconStates(List(6) { SNOW } + STORM)
        show()
        // The icon's width before any unlock, used as the baseline.
        val width = lockIcon(0).fetchSemanticsNode().boundsInRoot.width
        rule.mainClock.autoAdvance = false
        tapLock(6, 1) // seven SNOW: frozen
        rule.advance(500)
        assertTrue(secrets.isSecretUnlocked("frozen"))
        // A second tap soon after the unlock moves the last icon away from SNOW.
        tapLock(6, 1)
        rule.advance(3000)
        // After three seconds the first icon is back to its baseline width, give or take half a
        // pixel.
        assertEquals(width, lockIcon(0).fetchSemanticsNode().boundsInRoot.width, 0.5f)
    }

    @Test
    fun aLongDragRollsAnIconSeveralSteps() {
        show()
        // The first 20 dp pass the touch slop; each later 40 dp is more than half an icon (26 dp)
        // and steps once: SUNNY to STORM
        lockIcon(0).performTouchInput { down(center); moveBy(Offset(0f, 20.dp.toPx())) }
        // Three 40 dp steps move the icon three places: SUNNY to CLOUDY to RAIN to STORM.
        repeat(3) {
            lockIcon(0).performTouchInput { moveBy(Offset(0f, 40.dp.toPx())) }
            rule.waitForIdle()
        }
        lockIcon(0).performTouchInput { up() }
        lockIcon(0).assertContentDescriptionEquals("Combination icon: storm. Tap or drag to cycle.")
    }

    @Test
    fun optionsStoreTheMusicVolume() {
        show()
        openOptions()
        // The first slider in the options is the music volume, set straight to 0.8 through its
        // semantics action.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        rule.onNodeWithText("80%").assertExists()
        // A new SettingsManager reads the stored value, so the volume was saved and not only held
        // in the screen.
        assertEquals(0.8f, SettingsManager().musicVolume, 0.001f)
        assertEquals(0.8f, audio.musicVolume, 0.001f)
    }

    @Test
    fun aThemeToggleShowsOnlyOnceUnlockedAndCallsItsCallback() {
        // A Compose state, so switching it to true recomposes the options and brings the toggle
        // into view.
        val unlocked = mutableStateOf(false)
        val toggled = mutableListOf<Boolean>()
        show(purpleUnlocked = { unlocked.value }, onPurpleThemeToggle = { toggled += it })
        openOptions()
        // The theme toggles are under the EFFECTS section.
        rule.onNodeWithText("EFFECTS").performClick()
        rule.onNodeWithText("PURPLE CHAOS").assertDoesNotExist()
        unlocked.value = true
        rule.onNodeWithText("PURPLE CHAOS").performClick()
        // One click sends the callback a single true.
        assertEquals(listOf(true), toggled)
    }

    @Test
    fun aSecondTapOnThePlayingPreviewReturnsToThePlaylist() {
        // Only the second track is in the playlist, so the music it returns to is known.
        settings.enabledTracks = setOf(1)
        // Settings and audio both get the same set, so the playlist the preview returns to holds
        // only track 1.
        audio.setEnabledTracks(setOf(1))
        val tracks = audio.getAllAvailableTracks()
        show()
        openOptions()
        rule.onNodeWithText("SELECT TRACKS", substring = true).performClick()
        rule.onAllNodesWithContentDescription("Play track")[0].performClick()
        // The last player created plays track 0's raw resource, which is the preview.
        assertEquals(raw(tracks[0].resourceId), created.last())
        rule.onNodeWithContentDescription("Pause track").performClick()
        // Tapping the playing preview creates a player for track 1, the playlist's only track.
        assertEquals(raw(tracks[1].resourceId), created.last())
    }
}
