/*
 * Keeps user settings in one private preferences file and unlock progress in another, and hands
 * both to other components through call(), where the method name picks a branch. A fixed catalog
 * of thirteen tracks drives two paths: openAssetFile turns a music/{index} URI into that track's
 * raw resource, while getMusicData joins the catalog with the unlock set to flag each track as
 * unlocked or not. setPlaylist and setTheme write only the keys present in their extras, and
 * getMusicData, getTheme and the fallback branch read them back. No call order is required, since
 * every call reopens both preference files from the current context.
 */
package com.zalmero.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.zalmero.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * ContentProvider that exposes music resources, playlist, enabled tracks, unlock state
 * and theme/weather-effect settings.
 *
 * Registered with authority "com.zalmero.themes".
 */
class ThemeProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.zalmero.themes"
        private const val PREFS_NAME = "weather_match_settings"
        /**
         * Unlock progress lives in this second file; getUnlocks and getUnlockedTrackIds read it,
         * but nothing in this provider writes to it.
         */
        private const val SECRETS_PREFS_NAME = "weather_match_secrets"

        /**
         * Both values are stored as raw strings exactly as passed to setPlaylist, so their JSON
         * shape is set by whoever writes them, and getMusicData returns them unchanged.
         */
        private const val KEY_MUSIC_PLAYLIST = "launcher_music_playlist"
        private const val KEY_ENABLED_TRACKS = "enabled_tracks"

        /**
         * Each key here pairs with one Bundle key in getTheme and setTheme, for example
         * KEY_CODEFALL_THEME with "codeFall", and every one reads as false until it is written.
         */
        private const val KEY_INVERTED_THEME = "inverted_theme_enabled"
        private const val KEY_PURPLE_THEME = "purple_theme_enabled"
        private const val KEY_ZOMBIE_THEME = "zombie_theme_enabled"
        private const val KEY_CODEFALL_THEME = "codefall_theme_enabled"
        private const val KEY_WINTER_THEME = "winter_theme_enabled"
        private const val KEY_CODERED_THEME = "codered_theme_enabled"
        private const val KEY_DRIZZLE_ENABLED = "drizzle_enabled"
        private const val KEY_SNOW_ENABLED = "snow_enabled"
        private const val KEY_MUSIC_SYNC = "music_sync"

        // Unlock IDs
        const val UNLOCK_SNAKE_TRACKS = "snake_tracks"
        /**
         * These values become TrackData.unlockId and are looked up in third_layer_unlocks, the
         * same set that also holds the theme ids checked in getUnlocks, such as "breakout_theme".
         */
        const val UNLOCK_PONG_TRACK_SELECT = "pong_track_select"
        const val UNLOCK_DEV_ROOM_TRACK = "dev_room_track"
        const val UNLOCK_PURPLE_REMIX = "purple_remix"
        const val UNLOCK_VIRUS_TRACK = "virus_track"
        const val UNLOCK_WINTER_TRACK = "winter_track"
        const val UNLOCK_CODERED_TRACK = "codered_track"

        // Local URI matcher codes
        private const val MUSIC_TRACK = 1

        /**
         * Track catalog. resourceId references `R.raw.xxx`, displayName is shown in the UI.
         * Hidden tracks (index 6-12) have isHidden=true and an unlockId that must be in
         * the third_layer_unlocks set before they are reported as unlocked in music queries.
         */
        private val baseTracks = listOf(
            TrackData(0, R.raw.smooth_conversations, "Smooth Conversations"),
            TrackData(1, R.raw.smooth_shadows, "Smooth Shadows"),
            TrackData(2, R.raw.smooth_winds, "Smooth Winds"),
            TrackData(3, R.raw.weathering_the_smooth, "Weathering The Smooth"),
            TrackData(4, R.raw.morning_commute_forecast_1, "Morning Commute 1"),
            TrackData(5, R.raw.morning_commute_forecast_2, "Morning Commute 2")
        )

        /**
         * Every hidden track has its own unlockId, so adding one id to the unlock set reveals
         * exactly one track.
         */
        private val hiddenTracks = listOf(
            TrackData(6, R.raw.overcast_overpass_snake, "Overcast Overpass I",
                isHidden = true, unlockId = UNLOCK_SNAKE_TRACKS),
            TrackData(7, R.raw.overcast_overpass_pong, "Overcast Overpass II",
                isHidden = true, unlockId = UNLOCK_PONG_TRACK_SELECT),
            TrackData(8, R.raw.neon_forecast_purple, "Retro Neon",
                isHidden = true, unlockId = UNLOCK_PURPLE_REMIX),
            TrackData(9, R.raw.neon_forecast_dev, "Neon Forecast",
                isHidden = true, unlockId = UNLOCK_DEV_ROOM_TRACK),
            TrackData(10, R.raw.ux_dosh_shif7in, "7ux Dosh Shif7in",
                isHidden = true, unlockId = UNLOCK_VIRUS_TRACK),
            TrackData(11, R.raw.lately_on_7ime, "Lately On 7ime",
                isHidden = true, unlockId = UNLOCK_WINTER_TRACK),
            TrackData(12, R.raw.panic, "S7eet Ligh7s",
                isHidden = true, unlockId = UNLOCK_CODERED_TRACK)
        )

        /** Complete track list: base tracks (0-5) + hidden tracks (6-12) */
        val allTracks = baseTracks + hiddenTracks

        /**
         * index is the public id used both in the music/{index} URI and in the JSON "index" field;
         * lookups search by this field rather than by list position, which happens to match here.
         */
        data class TrackData(
            val index: Int,
            val resourceId: Int,
            val displayName: String,
            val isHidden: Boolean = false,
            val unlockId: String? = null
        )
    }

    /**
     * "#" matches only a numeric segment, so music/8 gives MUSIC_TRACK while music/abc or
     * music/8/x gives NO_MATCH and goes to the base class.
     */
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(AUTHORITY, "music/#", MUSIC_TRACK)
    }

    /**
     * No setup is done here; preferences are opened on each call().
     */
    override fun onCreate(): Boolean = true

    /**
     * Data moves only through call() and openAssetFile(); query, getType, insert, delete and
     * update do nothing and return null or 0.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        return when (uriMatcher.match(uri)) {
            MUSIC_TRACK -> {
                // Extract track index from URI path: content://com.zalmero.themes/music/{index}
                val trackIndex = uri.lastPathSegment?.toIntOrNull() ?: return null

                // Look up the track data by index
                val track = allTracks.find { it.index == trackIndex } ?: return null

                // The result is null when the provider has no context or resources, and the caller
                // owns the returned descriptor and must close it.
                context?.resources?.openRawResourceFd(track.resourceId)
            }
            else -> super.openAssetFile(uri, mode)
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Both files come back null without a context, and every branch then falls back to false,
        // "[]" or an empty set.
        val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val secrets = context?.getSharedPreferences(SECRETS_PREFS_NAME, Context.MODE_PRIVATE)

        return when (method) {
            "getMusicData" -> {
                // Example: if third_layer_unlocks is {"purple_remix"}, tracks 0-5 and 8 report
                // isUnlocked true, and 6, 7 and 9-12 report false.
                val unlockedTracks = getUnlockedTrackIds(secrets)
                val jsonArray = JSONArray()

                allTracks.forEach { track ->
                    val isUnlocked = if (track.isHidden) {
                        // A hidden track with a null unlockId would never be found in the set and
                        // so would stay locked.
                        track.unlockId in unlockedTracks
                    } else {
                        true
                    }

                    val trackObj = JSONObject().apply {
                        put("index", track.index)
                        put("displayName", track.displayName)
                        put("isHidden", track.isHidden)
                        put("isUnlocked", isUnlocked)
                    }
                    jsonArray.put(trackObj)
                }

                // The key "tracks" holds the catalog with live unlock flags, while "playlist" and
                // "enabledTracks" hold the stored strings, or "[]" when nothing is stored.
                Bundle().apply {
                    putString("tracks", jsonArray.toString())
                    val playlistJson = prefs?.getString(KEY_MUSIC_PLAYLIST, null)
                    putString("playlist", playlistJson ?: "[]")
                    val enabledJson = prefs?.getString(KEY_ENABLED_TRACKS, null)
                    putString("enabledTracks", enabledJson ?: "[]")
                }
            }

            "setPlaylist" -> {
                // Each key gets its own editor and apply(), so sending only one key leaves the
                // other stored value as it was.
                extras?.getString("playlist")?.let { playlistJson ->
                    prefs?.edit()?.putString(KEY_MUSIC_PLAYLIST, playlistJson)?.apply()
                }
                extras?.getString("enabledTracks")?.let { enabledJson ->
                    prefs?.edit()?.putString(KEY_ENABLED_TRACKS, enabledJson)?.apply()
                }
                // The reply says success even when neither key was sent or the preferences could
                // not be opened.
                Bundle().apply { putBoolean("success", true) }
            }

            "getUnlocks" -> {
                Bundle().apply {
                    // Only this branch reads unlocked_secrets, and only for "solar_flare"; the
                    // other five flags test theme ids in third_layer_unlocks.
                    val thirdLayerSet = secrets?.getStringSet("third_layer_unlocks", emptySet()) ?: emptySet()
                    val unlockedSet = secrets?.getStringSet("unlocked_secrets", emptySet()) ?: emptySet()
                    putBoolean("inverted_unlocked", "solar_flare" in unlockedSet)
                    putBoolean("purple_unlocked", "breakout_theme" in thirdLayerSet)
                    putBoolean("zombie_unlocked", "zombie_theme" in thirdLayerSet)
                    putBoolean("codefall_unlocked", "codefall_theme" in thirdLayerSet)
                    putBoolean("winter_unlocked", "winter_theme" in thirdLayerSet)
                    putBoolean("codered_unlocked", "codered_theme" in thirdLayerSet)
                }
            }

            // Theme methods delegate to the shared SharedPreferences
            "getTheme" -> {
                Bundle().apply {
                    // These nine flags and their Bundle keys match the ones setTheme accepts, so a
                    // getTheme reply can be sent back to setTheme unchanged.
                    putBoolean("inverted", prefs?.getBoolean(KEY_INVERTED_THEME, false) ?: false)
                    putBoolean("purple", prefs?.getBoolean(KEY_PURPLE_THEME, false) ?: false)
                    putBoolean("zombie", prefs?.getBoolean(KEY_ZOMBIE_THEME, false) ?: false)
                    putBoolean("codeFall", prefs?.getBoolean(KEY_CODEFALL_THEME, false) ?: false)
                    putBoolean("winter", prefs?.getBoolean(KEY_WINTER_THEME, false) ?: false)
                    putBoolean("codeRed", prefs?.getBoolean(KEY_CODERED_THEME, false) ?: false)
                    putBoolean("drizzleEnabled", prefs?.getBoolean(KEY_DRIZZLE_ENABLED, false) ?: false)
                    putBoolean("snowEnabled", prefs?.getBoolean(KEY_SNOW_ENABLED, false) ?: false)
                    putBoolean("musicSync", prefs?.getBoolean(KEY_MUSIC_SYNC, false) ?: false)
                }
            }

            "setTheme" -> {
                // This is a partial update: a key missing from the extras leaves its stored flag
                // alone, and a key holding a non-Boolean value is read by getBoolean as false.
                prefs?.edit()?.apply {
                    extras?.let {
                        if (it.containsKey("inverted")) putBoolean(KEY_INVERTED_THEME, it.getBoolean("inverted"))
                        if (it.containsKey("purple")) putBoolean(KEY_PURPLE_THEME, it.getBoolean("purple"))
                        if (it.containsKey("zombie")) putBoolean(KEY_ZOMBIE_THEME, it.getBoolean("zombie"))
                        if (it.containsKey("codeFall")) putBoolean(KEY_CODEFALL_THEME, it.getBoolean("codeFall"))
                        if (it.containsKey("winter")) putBoolean(KEY_WINTER_THEME, it.getBoolean("winter"))
                        if (it.containsKey("codeRed")) putBoolean(KEY_CODERED_THEME, it.getBoolean("codeRed"))
                        if (it.containsKey("drizzleEnabled")) putBoolean(KEY_DRIZZLE_ENABLED, it.getBoolean("drizzleEnabled"))
                        if (it.containsKey("snowEnabled")) putBoolean(KEY_SNOW_ENABLED, it.getBoolean("snowEnabled"))
                        if (it.containsKey("musicSync")) putBoolean(KEY_MUSIC_SYNC, it.getBoolean("musicSync"))
                    }
                    // All present keys are committed together by this single apply(), which
                    // changes memory at once and writes to disk in the background.
                    apply()
                }
                // The reply says success even when extras were null and nothing changed.
                Bundle().apply { putBoolean("success", true) }
            }

            // Unknown methods fall back to the current theme settings
            else -> {
                // This branch builds the same Bundle as getTheme, so a misspelled method name
                // quietly returns theme settings instead of failing.
                Bundle().apply {
                    putBoolean("inverted", prefs?.getBoolean(KEY_INVERTED_THEME, false) ?: false)
                    putBoolean("purple", prefs?.getBoolean(KEY_PURPLE_THEME, false) ?: false)
                    putBoolean("zombie", prefs?.getBoolean(KEY_ZOMBIE_THEME, false) ?: false)
                    putBoolean("codeFall", prefs?.getBoolean(KEY_CODEFALL_THEME, false) ?: false)
                    putBoolean("winter", prefs?.getBoolean(KEY_WINTER_THEME, false) ?: false)
                    putBoolean("codeRed", prefs?.getBoolean(KEY_CODERED_THEME, false) ?: false)
                    putBoolean("drizzleEnabled", prefs?.getBoolean(KEY_DRIZZLE_ENABLED, false) ?: false)
                    putBoolean("snowEnabled", prefs?.getBoolean(KEY_SNOW_ENABLED, false) ?: false)
                    putBoolean("musicSync", prefs?.getBoolean(KEY_MUSIC_SYNC, false) ?: false)
                }
            }
        }
    }

    /**
     * Returns the stored third_layer_unlocks set, or an empty set when there is no preferences
     * file or no stored value.
     */
    private fun getUnlockedTrackIds(prefs: SharedPreferences?): Set<String> {
        if (prefs == null) return emptySet()
        return prefs.getStringSet("third_layer_unlocks", emptySet()) ?: emptySet()
    }
}
