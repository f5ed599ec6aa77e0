package com.zalmero.data

private const val KEY_MUSIC_VOLUME = "music_volume"

private const val PREFS_NAME = "weather_match_settings"

class SettingsManager(private val storage: KeyValueStorage) {

    companion object {}

    /**
     * Uses the fixed PREFS_NAME so every instance built this way shares one store.
     */
    constructor() : this(createStorage(PREFS_NAME))

    // Music Settings
    var isMusicEnabled: Boolean
        get() = storage.getBoolean(KEY_MUSIC_ENABLED, true)
        set(value) = storage.putBoolean(KEY_MUSIC_ENABLED, value)

    var musicVolume: Float
        get() = storage.getFloat(KEY_MUSIC_VOLUME, 0.5f)
        set(value) = storage.putFloat(KEY_MUSIC_VOLUME, value.coerceIn(0f, 1f))

    // Track selection (set of allowed track indices)
    var enabledTracks: Set<Int>
        get() {
            val tracksString = storage.getString(KEY_ENABLED_TRACKS, null)
            // Null (never written), "" and "[]" (after resetAllSettings) all yield the empty set,
            // which callers treat as all tracks enabled.
            return if (tracksString.isNullOrEmpty()) {
                emptySet() // When empty, all tracks count as enabled
            } else {
                // Stored as a JSON array like ThemeProvider hands out and takes in; the brackets
                // are optional. Entries that are not integers are dropped silently, so "[1,x,3]"
                // reads as {1, 3}.
                tracksString.trim('[', ']').split(",")
                    .mapNotNull { it.trim().toIntOrNull() }
                    .toSet()
            }
        }
        set(value) {
            val tracksString = value.joinToString(",", "[", "]")
            storage.putString(KEY_ENABLED_TRACKS, tracksString)
        }

    // Helper: checks whether a track is enabled
    // When no tracks are selected explicitly, all are enabled
    fun isTrackEnabled(trackIndex: Int, totalTracks: Int): Boolean {
        // Reads and parses the stored string on each call; totalTracks is not used here, so an
        // index at or beyond it still counts as enabled while the set is empty.
        val enabled = enabledTracks
        return if (enabled.isEmpty()) {
            true // Default: all enabled
        } else {
            enabled.contains(trackIndex)
        }
    }

    // Helper: toggles a track
    fun toggleTrack(trackIndex: Int, totalTracks: Int) {
        // An empty stored set means every track is on, so it is first expanded to 0 until
        // totalTracks; otherwise removing one track would leave an empty set, which reads back as
        // all enabled again. If totalTracks is 0 and nothing is stored, the set stays empty and
        // only the toggled index is added.
        val currentEnabled = enabledTracks.toMutableSet()
        if (currentEnabled.isEmpty()) {
            // Empty means all are enabled - start with all of them
            currentEnabled.addAll((0 until totalTracks))
        }

        if (currentEnabled.contains(trackIndex)) {
            // Disable: remove the track, but keep at least one
            if (currentEnabled.size > 1) {
                currentEnabled.remove(trackIndex)
            }
        } else {
            // Enable: add the track
            currentEnabled.add(trackIndex)
        }

        // Stored as a JSON array of indices, e.g. {0, 2, 3} becomes "[0,2,3]".
        enabledTracks = currentEnabled
    }

    // Theme settings
    var isPurpleThemeEnabled: Boolean
        get() = storage.getBoolean(KEY_PURPLE_THEME, false)
        set(value) = storage.putBoolean(KEY_PURPLE_THEME, value)

    var isInvertedThemeEnabled: Boolean
        get() = storage.getBoolean(KEY_INVERTED_THEME, false)
        set(value) = storage.putBoolean(KEY_INVERTED_THEME, value)

    var isZombieThemeEnabled: Boolean
        get() = storage.getBoolean(KEY_ZOMBIE_THEME, false)
        set(value) = storage.putBoolean(KEY_ZOMBIE_THEME, value)

    var isCodeFallThemeEnabled: Boolean
        get() = storage.getBoolean(KEY_CODEFALL_THEME, false)
        set(value) = storage.putBoolean(KEY_CODEFALL_THEME, value)

    var isWinterThemeEnabled: Boolean
        get() = storage.getBoolean(KEY_WINTER_THEME, false)
        set(value) = storage.putBoolean(KEY_WINTER_THEME, value)

    var isCodeRedThemeEnabled: Boolean
        get() = storage.getBoolean(KEY_CODERED_THEME, false)
        set(value) = storage.putBoolean(KEY_CODERED_THEME, value)

    // Helper: resets all themes
    fun resetThemes() {
        storage.putBoolean(KEY_PURPLE_THEME, false)
        storage.putBoolean(KEY_INVERTED_THEME, false)
        storage.putBoolean(KEY_ZOMBIE_THEME, false)
        storage.putBoolean(KEY_CODEFALL_THEME, false)
        storage.putBoolean(KEY_WINTER_THEME, false)
        storage.putBoolean(KEY_CODERED_THEME, false)
    }

    // Drizzle settings
    var isDrizzleEnabled: Boolean
        get() = storage.getBoolean(KEY_DRIZZLE_ENABLED, false)
        set(value) = storage.putBoolean(KEY_DRIZZLE_ENABLED, value)

    var drizzleVolume: Float
        get() = storage.getFloat(KEY_DRIZZLE_VOLUME, 0.3f) // 30% default
        set(value) = storage.putFloat(KEY_DRIZZLE_VOLUME, value.coerceIn(0f, 1f))

    // Snow settings
    var isSnowEnabled: Boolean
        get() = storage.getBoolean(KEY_SNOW_ENABLED, false)
        set(value) = storage.putBoolean(KEY_SNOW_ENABLED, value)

    var snowVolume: Float
        get() = storage.getFloat(KEY_SNOW_VOLUME, 0.3f) // 30% default
        set(value) = storage.putFloat(KEY_SNOW_VOLUME, value.coerceIn(0f, 1f))

    // SFX settings (volume, saved)
    var sfxVolume: Float
        get() = storage.getFloat(KEY_SFX_VOLUME, 1.0f) // 100% default
        set(value) = storage.putFloat(KEY_SFX_VOLUME, value.coerceIn(0f, 1f))

    // Music sync setting
    var isMusicSyncEnabled: Boolean
        get() = storage.getBoolean(KEY_MUSIC_SYNC, false)
        set(value) = storage.putBoolean(KEY_MUSIC_SYNC, value)

    // Helper: clears all settings (back to the defaults)
    fun resetAllSettings() {
        // These values must match the getter defaults, or a reset would differ from a fresh
        // install.
        storage.putBoolean(KEY_MUSIC_ENABLED, true)
        storage.putFloat(KEY_MUSIC_VOLUME, 0.5f)
        // An empty JSON array rather than a removed key, so ThemeProvider hands out "[]" too.
        storage.putString(KEY_ENABLED_TRACKS, "[]") // All enabled
        resetThemes()
        storage.putBoolean(KEY_DRIZZLE_ENABLED, false)
        storage.putFloat(KEY_DRIZZLE_VOLUME, 0.3f)
        storage.putBoolean(KEY_SNOW_ENABLED, false)
        storage.putFloat(KEY_SNOW_VOLUME, 0.3f)
        storage.putFloat(KEY_SFX_VOLUME, 1.0f)
        storage.putBoolean(KEY_MUSIC_SYNC, false)
    }

    // Helper: clears all data (factory reset)
    fun clearAllData() {
        // Removes every key, so each getter falls back to its default afterwards.
        storage.clear()
    }
}

private const val KEY_MUSIC_ENABLED = "music_enabled"

private const val KEY_ENABLED_TRACKS = "enabled_tracks"

private const val KEY_PURPLE_THEME = "purple_theme_enabled"

private const val KEY_INVERTED_THEME = "inverted_theme_enabled"

private const val KEY_ZOMBIE_THEME = "zombie_theme_enabled"

private const val KEY_CODEFALL_THEME = "codefall_theme_enabled"

private const val KEY_WINTER_THEME = "winter_theme_enabled"

private const val KEY_CODERED_THEME = "codered_theme_enabled"

private const val KEY_DRIZZLE_ENABLED = "drizzle_enabled"

private const val KEY_DRIZZLE_VOLUME = "drizzle_volume"

private const val KEY_SNOW_ENABLED = "snow_enabled"

private const val KEY_SNOW_VOLUME = "snow_volume"

private const val KEY_SFX_VOLUME = "sfx_volume"

private const val KEY_MUSIC_SYNC = "music_sync"
