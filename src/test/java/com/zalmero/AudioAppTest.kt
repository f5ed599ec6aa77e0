/*
 * Runs MainActivity under Robolectric and checks which tracks and ambient loops its MediaPlayers
 * play, at which volumes, and what a content-provider call stores before launch. Shadow
 * MediaPlayer hooks record every player the app creates together with its source, so `playing`
 * lists the sources of the players now playing, in creation order. Each test writes settings
 * first, then calls `launch`, which stops the compose clock from advancing by itself, and moves
 * time only through `advance`. tearDown closes the scenario, so every test has to launch.
 */
package com.zalmero

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalmero.audio.AudioManager
import com.zalmero.data.SecretsManager
import com.zalmero.data.SettingsManager
import com.zalmero.ui.theme.PurpleRetroAppColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The app's sound and its outside interface, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AudioAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * SettingsManager values are shared by every instance, so writing them here before launch sets
     * what the app starts with.
     */
    private val settings = SettingsManager()
    // Every player the app creates, with what it plays; each track is 3 s long.
    private val players = LinkedHashMap<MediaPlayer, DataSource>()
    private val playing get() = players.filterKeys { it.isPlaying }.values.toList()
    private fun raw(vararg resIds: Int) = resIds.map { DataSource.toDataSource("android.resource://${context.packageName}/$it") }

    @Before
    fun setUp() {
        // The listener runs when a player is created, so the player is already a key before its
        // source arrives; the provider below then finds it as the last key.
        ShadowMediaPlayer.setCreateListener { player, _ -> players[player] = raw(0)[0] }
        // Asked for each source set on a player, it records that source against the newest player
        // and answers with a 3000 ms duration, which is why a track ends after advance(3000).
        ShadowMediaPlayer.setMediaInfoProvider { players[players.keys.last()] = it; ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(game: String? = null): ActivityScenario<MainActivity> {
        rule.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("LAUNCH_GAME", game))
        advance(500)
        return scenario
    }

    @After
    fun tearDown() = scenario.close() // left open, it kept the next test class's compose from getting idle

    /**
     * For 250 ms the steps are 0, 100 and 200, moving 100, 100 and 50 ms; in each slice the looper
     * runs the tasks that fall due before the compose clock catches up.
     */
    private fun advance(ms: Long) {
        for (step in 0 until ms step 100) {
            Thread.sleep(5) // lets the crossfade thread post its switch
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(100, ms - step)))
            rule.mainClock.advanceTimeBy(minOf(100, ms - step))
        }
    }

    @Test
    fun musicStartsFromAnEnabledTrackPausesWithTheActivityAndTheNextTrackFollowsWhenItEnds() {
        // Positions 1 and 4 in the track list are the two sources in `tracks`; either may start
        // first.
        settings.enabledTracks = setOf(1, 4)
        val scenario = launch()
        val tracks = raw(R.raw.smooth_shadows, R.raw.morning_commute_forecast_1)
        val first = playing.single()
        assertTrue(first in tracks)
        // CREATED stops the activity, which pauses the music; back at RESUMED the same track
        // continues rather than a new one.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(emptyList<DataSource>(), playing)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(listOf(first), playing)
        // A full 3 s track length runs out, so the other enabled track takes over.
        advance(3000)
        assertEquals(tracks - first, playing)
    }

    @Test
    fun effectsAndAmbiencePlayAtTheStoredVolumes() {
        settings.sfxVolume = 0.4f
        settings.snowVolume = 0.6f
        settings.isDrizzleEnabled = true
        settings.isSnowEnabled = true
        launch(SecretsManager.GAME_MEMORY_MATCH)
        assertTrue(playing.containsAll(raw(R.raw.rain_ambient_1, R.raw.rain_ambient_2, R.raw.snow_ambient)))
        val snow = players.filterValues { it in raw(R.raw.snow_ambient) }.keys.single()
        // The snow loop plays at the stored 0.6 scaled by 0.05, which is 0.03.
        assertEquals(0.6f * 0.05f, shadowOf(snow).leftVolume, 1e-6f)
        // The first clickable node inside a scrollable container; tapping it plays the click
        // effect checked below.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))[0].performClick()
        advance(100)
        // The process's AudioManager and its SoundPool have no public getter.
        val audio = (Class.forName("com.zalmero.ZalmeRoAppKt").getDeclaredField("processAudio")
            .apply { isAccessible = true }.get(null) as Pair<*, *>).second
        val pool = AudioManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(audio) as SoundPool
        // The click plays at exactly the stored effects volume.
        assertEquals(0.4f, shadowOf(pool).getResourcePlaybacks(R.raw.click_bionic).single().leftVolume, 0f)
        (audio as AudioManager).release() // ends the rain's crossfade thread
    }

    @Test
    fun aMiniGamePlaysItsTrackAndLeavingItReturnsToThePlaylist() {
        settings.enabledTracks = setOf(3)
        val scenario = launch(SecretsManager.GAME_SNAKE)
        assertEquals(raw(R.raw.overcast_overpass_snake), playing)
        // Back leaves the snake game, and the 300 ms let the playlist start again from enabled
        // position 3.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        advance(300)
        assertEquals(raw(R.raw.weathering_the_smooth), playing)
    }

    @Test
    fun themeAndPlaylistSetThroughTheProviderAreWhatTheAppStartsWith() {
        val uri = Uri.parse("content://com.zalmero.themes")
        // The provider is called before launch, so the app reads these values when it starts; the
        // playlist travels as the string "[2]".
        context.contentResolver.call(uri, "setTheme", null, Bundle().apply { putBoolean("purple", true) })
        context.contentResolver.call(uri, "setPlaylist", null, Bundle().apply { putString("enabledTracks", "[2]") })
        launch().onActivity {
            assertEquals(PurpleRetroAppColors.backgroundDark.toArgb(), it.window.statusBarColor)
        }
        assertEquals(raw(R.raw.smooth_winds), playing)
        // getMusicData hands back the playlist string as it was stored, and turning the purple
        // theme on does not mark it unlocked.
        assertEquals("[2]", context.contentResolver.call(uri, "getMusicData", null, null)!!.getString("enabledTracks"))
        assertFalse(context.contentResolver.call(uri, "getUnlocks", null, null)!!.getBoolean("purple_unlocked"))
    }
}
