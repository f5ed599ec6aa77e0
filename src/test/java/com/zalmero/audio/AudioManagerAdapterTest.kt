/*
 * Drives a real AudioManager through AudioManagerAdapter, seen only as an AudioPlayer, and checks
 * sound effects, music settings, hidden tracks and which track each call starts. The shadow
 * media-info provider records each source handed to a MediaPlayer in `created`, so its last entry
 * tells which track was started last. The SoundPool is reached by reflection. setUp registers the
 * provider before the manager is built, so sources requested during construction are caught too,
 * and each test ends by releasing the player.
 */
package com.zalmero.audio

import android.content.Context
import android.media.SoundPool
import androidx.test.core.app.ApplicationProvider
import com.zalmero.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioManagerAdapterTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var audioManager: AudioManager
    private lateinit var player: AudioPlayer
    // Every MediaPlayer.create asks the provider, so the last entry is the track now playing.
    private val created = mutableListOf<DataSource>()

    private fun raw(resId: Int) = DataSource.toDataSource("android.resource://${context.packageName}/$resId")

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { created += it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        audioManager = AudioManager(context)
        player = AudioManagerAdapter(audioManager)
    }

    @After
    fun tearDown() = player.release()

    @Test
    fun playsEverySoundEffect_memoryMatchSoundsAreLoaded() {
        val field = AudioManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
        val pool = shadowOf(field.get(audioManager) as SoundPool)
        for (effect in listOf(SoundEffect.CARD_FLIP, SoundEffect.MATCH_SUCCESS, SoundEffect.GAME_WIN)) {
            // Clearing between effects makes each check see only that effect's playback.
            pool.clearPlayed()
            player.playSound(effect)
            assertTrue(effect.name, pool.wasResourcePlayed(R.raw.click_bionic) || pool.wasResourcePlayed(R.raw.achievement_unlock))
        }
        // Every effect is then played once, and the test passes as long as none of them throws.
        SoundEffect.values().forEach { player.playSound(it) }
    }

    @Test
    fun musicEnabledAndVolumeRoundTrip() {
        player.setMusicVolume(0.8f)
        assertEquals(0.8f, player.getMusicVolume(), 0f)
        player.setMusicVolume(1.4f)
        // Volumes above 1 are clamped to 1.
        assertEquals(1f, player.getMusicVolume(), 0f)
        player.setMusicEnabled(false)
        assertFalse(player.isMusicEnabled())
        player.setMusicEnabled(true)
        assertTrue(player.isMusicEnabled())
        // Only one source was requested over the whole test, so switching music off and on again
        // did not ask for a second one.
        assertEquals(1, created.size)
    }

    @Test
    fun hiddenTracksAppearOnlyOnceUnlocked() {
        assertTrue(player.getAllAvailableTracks().none { it.isHidden })
        player.setUnlockedHiddenTracks(setOf(AudioUnlockIds.UNLOCK_CODERED_TRACK))
        val tracks = player.getAllAvailableTracks()
        // Seven entries with exactly one hidden means six regular tracks plus the one unlocked.
        assertEquals(7, tracks.size)
        assertEquals(AudioUnlockIds.UNLOCK_CODERED_TRACK, tracks.single { it.isHidden }.unlockId)
    }

    @Test
    fun miniGameTrackThenBackToPlaylist() {
        assertFalse(player.playMiniGameTrack("no_such_track"))
        player.setMusicEnabled(false)
        // With music off, even a known id is refused.
        assertFalse(player.playMiniGameTrack(AudioUnlockIds.UNLOCK_SNAKE_TRACKS))
        player.setMusicEnabled(true)
        player.setUnlockedHiddenTracks(setOf(AudioUnlockIds.UNLOCK_SNAKE_TRACKS))
        // Once the id is unlocked and music is on, it starts the snake track.
        assertTrue(player.playMiniGameTrack(AudioUnlockIds.UNLOCK_SNAKE_TRACKS))
        assertEquals(raw(R.raw.overcast_overpass_snake), created.last())
        player.setEnabledTracks(setOf(0))
        player.resumeNormalMusic()
        // Back on the playlist, enabled position 0 plays this track.
        assertEquals(raw(R.raw.smooth_conversations), created.last())
    }

    @Test
    fun enabledTracksArePositionsInTheTrackList() {
        // Positions 6 and 7 are the two unlocked hidden tracks, whose own indices are 7 and 12.
        player.setUnlockedHiddenTracks(setOf(AudioUnlockIds.UNLOCK_PONG_TRACK_SELECT, AudioUnlockIds.UNLOCK_CODERED_TRACK))
        player.setEnabledTracks(setOf(7))
        player.startBackgroundMusic()
        // Position 7 is the second unlocked hidden track, so its source is the one expected.
        assertEquals(raw(R.raw.panic), created.last())
    }
}
