/*
 * Checks SettingsManager and SecretsManager against the SharedPreferences files they write,
 * "weather_match_settings" and "weather_match_secrets", which `prefs` opens directly to plant or
 * inspect raw values. Each manager is built with no arguments, and a second instance sees what the
 * first one wrote, so stored state is what ties the calls together. The tests cover defaults,
 * clamping, track toggling, reset versus clear, combination matching, high scores and the parsing
 * of icon states.
 */
package com.zalmero.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalmero.model.WeatherType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsAndSecretsManagerTest {

    private fun prefs(name: String) = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun settingsDefaultsAndPersistAcrossInstances() {
        val settings = SettingsManager()
        assertTrue(settings.isMusicEnabled)
        assertEquals(0.5f, settings.musicVolume)
        assertEquals(1.0f, settings.sfxVolume)
        assertEquals(0.3f, settings.drizzleVolume)
        assertEquals(emptySet<Int>(), settings.enabledTracks)
        assertFalse(settings.isPurpleThemeEnabled || settings.isMusicSyncEnabled)
        settings.musicVolume = 2f
        settings.isCodeRedThemeEnabled = true
        assertEquals(1f, SettingsManager().musicVolume) // clamped, and shared by a second instance
        assertTrue(SettingsManager().isCodeRedThemeEnabled)
    }

    @Test
    fun toggleTrackExpandsEmptySetAndKeepsAtLeastOne() {
        val settings = SettingsManager()
        // An empty enabled set counts as every track on, so isTrackEnabled answers true here.
        assertTrue(settings.isTrackEnabled(5, 3))
        // Toggling off position 1 of 3 first expands the empty set to {0, 1, 2}, then removes 1.
        settings.toggleTrack(1, 3)
        assertEquals(setOf(0, 2), settings.enabledTracks)
        assertFalse(settings.isTrackEnabled(1, 3))
        settings.toggleTrack(0, 3)
        // With position 0 gone the set is {2}, and removing that last one is refused.
        settings.toggleTrack(2, 3) // the last enabled track stays on
        assertEquals(setOf(2), settings.enabledTracks)
        settings.toggleTrack(1, 3)
        assertEquals(setOf(1, 2), settings.enabledTracks)
    }

    @Test
    fun resetRestoresDefaultsButKeepsOtherKeysWhileClearWipesAll() {
        val settings = SettingsManager()
        settings.isMusicEnabled = false
        settings.snowVolume = 0.9f
        settings.isWinterThemeEnabled = true
        settings.enabledTracks = setOf(1)
        // A key that reset does not own, planted directly in the settings file.
        prefs("weather_match_settings").edit().putString("launcher_music_playlist", "[3]").commit()
        settings.resetAllSettings()
        assertTrue(settings.isMusicEnabled)
        assertEquals(0.3f, settings.snowVolume)
        assertFalse(settings.isWinterThemeEnabled)
        assertEquals(emptySet<Int>(), settings.enabledTracks)
        // resetAllSettings restores the defaults key by key, so unrelated keys survive;
        // clearAllData below empties the whole file.
        assertEquals("[3]", prefs("weather_match_settings").getString("launcher_music_playlist", null))
        settings.clearAllData()
        assertTrue(prefs("weather_match_settings").all.isEmpty())
    }

    @Test
    fun combinationsMatchOnlyTheExactSequence() {
        val secrets = SecretsManager()
        assertEquals("night_mode", secrets.checkCombination(List(7) { WeatherType.MOON })?.id)
        // MOON, STORM, MOON, STORM, MOON, STORM, MOON is the combination of a game secret.
        val upper = List(7) { if (it % 2 == 0) WeatherType.MOON else WeatherType.STORM }
        assertTrue(secrets.checkCombination(upper)!!.isGame)
        // A match needs all seven icons, and the default sequence matches no secret.
        assertNull(secrets.checkCombination(List(6) { WeatherType.MOON }))
        assertNull(secrets.checkCombination(SecretsManager.DEFAULT_ICON_SEQUENCE))
    }

    @Test
    fun highScoreIsReplacedOnlyByAStrictlyHigherScore() {
        val secrets = SecretsManager()
        assertNull(secrets.getSecretGameHighScore(SecretsManager.GAME_PONG))
        assertTrue(secrets.saveSecretGameScore(SecretsManager.GAME_PONG, 120))
        // Neither an equal score nor a lower one is saved; only 121 beats 120.
        assertFalse(secrets.saveSecretGameScore(SecretsManager.GAME_PONG, 120))
        assertFalse(secrets.saveSecretGameScore(SecretsManager.GAME_PONG, 7))
        assertTrue(secrets.saveSecretGameScore(SecretsManager.GAME_PONG, 121))
        assertEquals(121, secrets.getSecretGameHighScore(SecretsManager.GAME_PONG))
        // Scores are kept per game.
        assertNull(secrets.getSecretGameHighScore(SecretsManager.GAME_BREAKOUT))
    }

    @Test
    fun iconStatesRoundTripAndABadNameLoadsAsNull() {
        val secrets = SecretsManager()
        assertNull(secrets.loadIconStates())
        val icons = listOf(WeatherType.SNOW, WeatherType.MOON, WeatherType.SUNNY)
        secrets.saveIconStates(icons)
        assertEquals(icons, secrets.loadIconStates())
        // A name that is not a WeatherType makes the whole list load as null rather than as a
        // partial list.
        prefs("weather_match_secrets").edit().putString("icon_states", "SNOW,HAIL").commit()
        assertNull(secrets.loadIconStates())
    }

    @Test
    fun resetProgressKeepsScoresAndThirdLayerWhileClearWipesAll() {
        val secrets = SecretsManager()
        secrets.unlockSecret("frozen")
        secrets.recordAchievement(SecretsManager.ACHIEVEMENT_SCORE_8888)
        secrets.saveSecretGameScore(SecretsManager.GAME_SNAKE, 40)
        secrets.unlockThirdLayer(SecretsManager.UNLOCK_SNAKE_TRACKS)
        // Only the unlocked secret counts; the achievement, the score and the third-layer unlock
        // do not add to the count.
        assertEquals(1, secrets.getUnlockedCount())
        secrets.resetAllProgress()
        assertFalse(secrets.isSecretUnlocked("frozen") || secrets.hasAchievement(SecretsManager.ACHIEVEMENT_SCORE_8888))
        // resetAllProgress clears secrets and achievements but keeps game scores and third-layer
        // unlocks, which only clearAllData removes.
        assertEquals(40, secrets.getSecretGameHighScore(SecretsManager.GAME_SNAKE))
        assertTrue(secrets.isThirdLayerUnlocked(SecretsManager.UNLOCK_SNAKE_TRACKS))
        secrets.clearAllData()
        assertNull(secrets.getSecretGameHighScore(SecretsManager.GAME_SNAKE))
        assertTrue(secrets.getThirdLayerUnlocks().isEmpty())
    }
}
