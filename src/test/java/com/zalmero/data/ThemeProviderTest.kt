/*
 * Tests the theme content provider by calling it through the app's ContentResolver. Each test
 * either calls a named method with an extras Bundle and checks the Bundle that comes back, or
 * opens a track by URI. setUp registers ThemeProvider with Robolectric before every test, which is
 * what lets resolver.call reach it. The tests also write through SettingsManager and
 * SecretsManager and then read through the provider, or the other way round, so the provider is
 * expected to share storage with those classes.
 */
package com.zalmero.data

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeProviderTest {

    private val uri = Uri.parse("content://com.zalmero.themes")
    /**
     * A getter, so the resolver is looked up again from the application context on every use.
     */
    private val resolver get() = ApplicationProvider.getApplicationContext<Context>().contentResolver

    /**
     * The !! makes a null reply from the provider fail the test with an exception, not a later
     * false assertion.
     */
    private fun call(method: String, extras: Bundle? = null) = resolver.call(uri, method, null, extras)!!

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ThemeProvider::class.java, ThemeProvider.AUTHORITY)
    }

    @Test
    fun setThemeWritesOnlyGivenKeysAndGetThemeReadsThem() {
        call("setTheme", Bundle().apply { putBoolean("purple", true); putBoolean("snowEnabled", true) })
        assertTrue(call("setTheme", Bundle().apply { putBoolean("zombie", true) }).getBoolean("success"))
        val theme = call("getTheme")
        assertTrue(theme.getBoolean("purple") && theme.getBoolean("zombie") && theme.getBoolean("snowEnabled"))
        // Bundle.getBoolean gives false for a key that is absent, so this passes whether the
        // provider omits these keys or sends them as false.
        assertFalse(theme.getBoolean("inverted") || theme.getBoolean("musicSync"))
        assertTrue(SettingsManager().isZombieThemeEnabled) // the same file the app reads
        assertTrue(call("noSuchMethod").getBoolean("purple")) // unknown methods answer with the theme
    }

    @Test
    fun getUnlocksReadsBothSecretSets() {
        SecretsManager().unlockSecret("solar_flare")
        SecretsManager().unlockThirdLayer(SecretsManager.UNLOCK_BREAKOUT_THEME)
        // Between them, these two unlocks are expected to set inverted_unlocked and
        // purple_unlocked, while zombie and codered stay locked.
        val unlocks = call("getUnlocks")
        assertTrue(unlocks.getBoolean("inverted_unlocked") && unlocks.getBoolean("purple_unlocked"))
        assertFalse(unlocks.getBoolean("zombie_unlocked") || unlocks.getBoolean("codered_unlocked"))
    }

    @Test
    fun getMusicDataLocksHiddenTracksUntilTheirUnlock() {
        SecretsManager().unlockThirdLayer(SecretsManager.UNLOCK_SNAKE_TRACKS)
        // The track list comes back as a JSON string inside the Bundle, not as a Bundle array.
        val tracks = JSONArray(call("getMusicData").getString("tracks"))
        assertEquals(13, tracks.length())
        val unlocked = (0 until 13).map { tracks.getJSONObject(it).getBoolean("isUnlocked") }
        // Even after the snake-track unlock, tracks 0–6 report unlocked and tracks 7–12 stay
        // locked.
        assertEquals(List(7) { true } + List(6) { false }, unlocked)
        assertTrue(tracks.getJSONObject(7).getBoolean("isHidden"))
    }

    @Test
    fun playlistAndEnabledTracksRoundTripWithSettingsManager() {
        // A fresh SettingsManager has no enabled tracks, so the provider answers with an empty
        // JSON array.
        assertEquals("[]", call("getMusicData").getString("enabledTracks"))
        SettingsManager().enabledTracks = setOf(0, 2, 3)
        // The set written through SettingsManager comes back as compact JSON, with no spaces and
        // in ascending order.
        assertEquals("[0,2,3]", call("getMusicData").getString("enabledTracks"))
        // The enabledTracks input has a space after its comma, so the provider must parse it as
        // JSON and not store the text.
        call("setPlaylist", Bundle().apply { putString("playlist", "[4,1]"); putString("enabledTracks", "[1, 4]") })
        val data = call("getMusicData")
        // The playlist string comes back exactly as it was sent, with its order of 4 before 1
        // kept.
        assertEquals("[4,1]", data.getString("playlist"))
        assertEquals(setOf(1, 4), SettingsManager().enabledTracks)
        // resetAllSettings clears the enabled tracks that setPlaylist wrote through the provider.
        SettingsManager().resetAllSettings()
        assertEquals("[]", call("getMusicData").getString("enabledTracks"))
    }

    @Test
    fun openAssetFileServesTrackByIndexAndNullForABadIndex() {
        // The last path segment is the track index. The first four bytes are checked against the
        // RIFF header that begins a WAV file.
        resolver.openAssetFileDescriptor(Uri.parse("content://com.zalmero.themes/music/6"), "r")!!.use {
            assertTrue(it.createInputStream().readNBytes(4).contentEquals("RIFF".toByteArray()))
        }
        // There are 13 tracks, so index 13 is one past the end and the provider returns null
        // instead of throwing.
        assertNull(resolver.openAssetFileDescriptor(Uri.parse("content://com.zalmero.themes/music/13"), "r"))
    }
}
