/*
 * Stores and reads back the progress of a hidden-unlock feature: earned secrets, achievements and
 * third-layer extras, per-element tap counts, the last row of weather icons, and best scores for
 * secret games. Every value goes through one KeyValueStorage, under either a fixed key or a key
 * prefix plus an id. A row of seven icons is matched against a fixed table to find a Secret, and
 * the caller then passes that secret's id to unlockSecret to persist it. The three sets are
 * updated by reading, copying, adding and writing the whole set back. The two reset methods differ
 * in scope: resetAllProgress removes three keys, while clearAllData empties the storage.
 */
package com.zalmero.data

import com.zalmero.model.WeatherType

/**
 * The storage is passed in, so callers can supply their own; the no-argument constructor below
 * builds one from PREFS_NAME.
 */
class SecretsManager(private val storage: KeyValueStorage) {

    /**
     * Delegates to createStorage with a fixed store name, so every instance built this way reads
     * and writes the same data.
     */
    constructor() : this(createStorage(PREFS_NAME))

    companion object {
        private const val PREFS_NAME = "weather_match_secrets"
        private const val KEY_UNLOCKED_SECRETS = "unlocked_secrets"
        private const val KEY_ACHIEVEMENTS = "achievements"
        // Joined with an element id, so "tap_count_" plus "title" gives the key "tap_count_title",
        // one counter per id.
        private const val KEY_TAP_COUNT_PREFIX = "tap_count_"
        private const val KEY_ICON_STATES = "icon_states"
        // The game id is appended to this prefix, so the best score for GAME_SNAKE is stored under
        // "secret_high_score_snake".
        private const val KEY_SECRET_HIGH_SCORE_PREFIX = "secret_high_score_"

        // Third-layer unlocks
        private const val KEY_THIRD_LAYER_UNLOCKS = "third_layer_unlocks"
        // These ids are stored in the third-layer set, but hasAllThirdLayerUnlocks checks only
        // three of them.
        const val UNLOCK_VIRUS_TRACK = "virus_track"
        const val UNLOCK_CODERED_THEME = "codered_theme"
        const val UNLOCK_CODERED_TRACK = "codered_track"
        const val UNLOCK_MEMORY_MATCH_MASTER = "memory_match_master"
        const val UNLOCK_BREAKOUT_THEME = "breakout_theme"
        const val UNLOCK_CODEFALL_THEME = "codefall_theme"
        const val UNLOCK_SNAKE_TRACKS = "snake_tracks"
        const val UNLOCK_PONG_TRACK_SELECT = "pong_track_select"
        const val UNLOCK_DEV_ROOM_TRACK = "dev_room_track"

        // Additional theme unlocks
        const val UNLOCK_PURPLE_REMIX = "purple_remix"
        const val UNLOCK_WINTER_THEME = "winter_theme"
        const val UNLOCK_WINTER_TRACK = "winter_track"

        // Zombie mode unlocks
        const val UNLOCK_ZOMBIE_THEME = "zombie_theme"

        // Upper Atmosphere unlocks
        const val UNLOCK_UPPER_ATMOSPHERE_PERFECT = "upper_atmosphere_perfect"

        // Achievement keys
        const val ACHIEVEMENT_SCORE_8888 = "score_8888"
        // Achievement ids are stored in one set, and recordAchievement accepts any string, not
        // only these constants.
        const val ACHIEVEMENT_TITLE_TAP_8 = "title_tap_8"
        const val ACHIEVEMENT_MATCH_8_ROW = "match_8_row"
        const val ACHIEVEMENT_PLAY_AT_808 = "play_at_808"

        // Secret game IDs
        const val GAME_VIRUS = "virus"
        // Appended to KEY_SECRET_HIGH_SCORE_PREFIX to form the per-game score keys.
        const val GAME_SNAKE = "snake"
        const val GAME_PONG = "pong"
        const val GAME_MEMORY_MATCH = "memory_match"
        const val GAME_BREAKOUT = "breakout"
        const val GAME_UPPER_ATMOSPHERE = "upper_atmosphere"

        // Default sequence: Sunny, Cloudy, Rain, Storm, Snow, Tornado, Moon
        val DEFAULT_ICON_SEQUENCE = listOf(
            WeatherType.SUNNY,
            WeatherType.CLOUDY,
            WeatherType.RAIN,
            WeatherType.STORM,
            WeatherType.SNOW,
            WeatherType.TORNADO,
            WeatherType.MOON
        )
    }

    // Secret combinations that unlock secrets
    private val secretCombinations: Map<List<WeatherType>, Secret> = mapOf(
        // Night Mode: 7 moons
        listOf(
            WeatherType.MOON, WeatherType.MOON, WeatherType.MOON, WeatherType.MOON,
            WeatherType.MOON, WeatherType.MOON, WeatherType.MOON
        ) to Secret("night_mode", "Night Mode", "A darker side of the forecast...", isGame = false),

        // Solar Flare: 7 suns
        listOf(
            WeatherType.SUNNY, WeatherType.SUNNY, WeatherType.SUNNY, WeatherType.SUNNY,
            WeatherType.SUNNY, WeatherType.SUNNY, WeatherType.SUNNY
        ) to Secret("solar_flare", "Solar Flare", "The sun reveals all...", isGame = false),

        // Frozen: 7 snowflakes
        listOf(
            WeatherType.SNOW, WeatherType.SNOW, WeatherType.SNOW, WeatherType.SNOW,
            WeatherType.SNOW, WeatherType.SNOW, WeatherType.SNOW
        ) to Secret("frozen", "Frozen", "Some secrets are best kept on ice...", isGame = false),

        // Tornado Alley: 7 tornadoes
        listOf(
            WeatherType.TORNADO, WeatherType.TORNADO, WeatherType.TORNADO, WeatherType.TORNADO,
            WeatherType.TORNADO, WeatherType.TORNADO, WeatherType.TORNADO
        ) to Secret("tornado_alley", "Tornado Alley", "Spin to win!", isGame = false),

        // Storm Surge: 7 storm clouds
        listOf(
            WeatherType.STORM, WeatherType.STORM, WeatherType.STORM, WeatherType.STORM,
            WeatherType.STORM, WeatherType.STORM, WeatherType.STORM
        ) to Secret("storm_surge", "Storm Surge", "Thunder and lightning...", isGame = false),

        // Rain Dance: 7 rain drops
        listOf(
            WeatherType.RAIN, WeatherType.RAIN, WeatherType.RAIN, WeatherType.RAIN,
            WeatherType.RAIN, WeatherType.RAIN, WeatherType.RAIN
        ) to Secret("rain_dance", "Rain Dance", "Dancing in the rain...", isGame = false),

        // Cloud Nine: 7 clouds
        listOf(
            WeatherType.CLOUDY, WeatherType.CLOUDY, WeatherType.CLOUDY, WeatherType.CLOUDY,
            WeatherType.CLOUDY, WeatherType.CLOUDY, WeatherType.CLOUDY
        ) to Secret("cloud_nine", "Cloud Nine", "Head in the clouds...", isGame = false),

        // Storm Chaser: alternating storm and tornado
        listOf(
            WeatherType.STORM, WeatherType.TORNADO, WeatherType.STORM, WeatherType.TORNADO,
            WeatherType.STORM, WeatherType.TORNADO, WeatherType.STORM
        ) to Secret("storm_chaser", "Storm Chaser", "Chase the storm!", isGame = false),

        // Developer Room: alternating sun and rain
        listOf(
            WeatherType.SUNNY, WeatherType.RAIN, WeatherType.SUNNY, WeatherType.RAIN,
            WeatherType.SUNNY, WeatherType.RAIN, WeatherType.SUNNY
        ) to Secret("dev_room", "Developer Room", "You found the secret entrance...", isGame = false),

        // Day and Night: alternating moon and sun
        listOf(
            WeatherType.MOON, WeatherType.SUNNY, WeatherType.MOON, WeatherType.SUNNY,
            WeatherType.MOON, WeatherType.SUNNY, WeatherType.MOON
        ) to Secret("day_night", "Day & Night", "The eternal cycle...", isGame = false),

        // Reverse Forecast: moon, tornado, snow, storm, rain, cloudy, sunny (reverse order)
        listOf(
            WeatherType.MOON, WeatherType.TORNADO, WeatherType.SNOW, WeatherType.STORM,
            WeatherType.RAIN, WeatherType.CLOUDY, WeatherType.SUNNY
        ) to Secret("reverse_forecast", "Reverse Forecast", "Time flows backwards...", isGame = false),

        // Lucky 8s: storm, sun, storm, sun, storm, sun, storm
        listOf(
            WeatherType.STORM, WeatherType.SUNNY, WeatherType.STORM, WeatherType.SUNNY,
            WeatherType.STORM, WeatherType.SUNNY, WeatherType.STORM
        ) to Secret("lucky_8s", "Lucky 8s", "The number 8 is everywhere...", isGame = false),

        // Drizzle: rain, cloudy, rain, cloudy, rain, cloudy, rain
        listOf(
            WeatherType.RAIN, WeatherType.CLOUDY, WeatherType.RAIN, WeatherType.CLOUDY,
            WeatherType.RAIN, WeatherType.CLOUDY, WeatherType.RAIN
        ) to Secret("drizzle", "Drizzle", "A gentle rain begins to fall...", isGame = false),

        // Winter Night: snow, moon, snow, moon, snow, moon, snow
        listOf(
            WeatherType.SNOW, WeatherType.MOON, WeatherType.SNOW, WeatherType.MOON,
            WeatherType.SNOW, WeatherType.MOON, WeatherType.SNOW
        ) to Secret("winter_night", "Winter Night", "A cold and magical night descends...", isGame = false),

        // Secret Game: Memory Lane (cloud/moon alternating)
        listOf(
            WeatherType.CLOUDY, WeatherType.MOON, WeatherType.CLOUDY, WeatherType.MOON,
            WeatherType.CLOUDY, WeatherType.MOON, WeatherType.CLOUDY
        ) to Secret("memory_lane", "Memory Lane", "Pair the clouds with moons...", isGame = true),

        // Secret Game: Upper Atmosphere (moon/storm alternating: 4 moon, 3 storm)
        listOf(
            WeatherType.MOON, WeatherType.STORM, WeatherType.MOON, WeatherType.STORM,
            WeatherType.MOON, WeatherType.STORM, WeatherType.MOON
        ) to Secret("upper_atmosphere", "Upper Atmosphere", "Survive the cosmic storm above the clouds...", isGame = true)
    )

    /**
     * One entry from the combination table. Only id is persisted; name and hint are for display.
     * isGame is true for memory_lane and upper_atmosphere, and false for every other entry.
     */
    data class Secret(
        val id: String,
        val name: String,
        val hint: String,
        val isGame: Boolean = false
    )

    /**
     * Looks the row up by list equality, so both order and length matter. The icons must match an
     * entry position by position, and a row of any other length returns null. Storm, tornado,
     * storm, tornado, storm, tornado, storm returns storm_chaser, while the same icons in another
     * order return null. This only finds the secret and leaves saving to unlockSecret.
     */
    fun checkCombination(icons: List<WeatherType>): Secret? {
        return secretCombinations[icons]
    }

    fun unlockSecret(secretId: String) {
        // Copies the stored set into a new mutable set before adding, so the set returned by
        // storage is not modified. Adding an id that is already present leaves the set unchanged.
        val unlocked = getUnlockedSecrets().toMutableSet()
        unlocked.add(secretId)
        // Writes the whole set back. Ids that have no combination in the table are accepted and
        // stored as well.
        storage.putStringSet(KEY_UNLOCKED_SECRETS, unlocked)
    }

    fun isSecretUnlocked(secretId: String): Boolean {
        return getUnlockedSecrets().contains(secretId)
    }

    fun getUnlockedSecrets(): Set<String> {
        return storage.getStringSet(KEY_UNLOCKED_SECRETS, emptySet())
    }

    /**
     * Pairs each table entry with its unlocked flag, in table order, since mapOf keeps insertion
     * order. distinctBy drops any later entry that reuses an id. Each entry makes its own storage
     * read through isSecretUnlocked.
     */
    fun getAllSecrets(): List<Pair<Secret, Boolean>> {
        return secretCombinations.values
            .distinctBy { it.id }
            .map { secret -> secret to isSecretUnlocked(secret.id) }
    }

    /**
     * Counts the stored ids, not table entries, so an id passed to unlockSecret that has no
     * combination still adds to this number.
     */
    fun getUnlockedCount(): Int {
        return getUnlockedSecrets().size
    }

    fun getTotalSecrets(): Int {
        // The shown table has sixteen distinct ids, so this returns 16.
        return secretCombinations.values.distinctBy { it.id }.size
    }

    fun resetAllSecrets() {
        // Clears only the unlocked secrets. Achievements, tap counts, the icon row, high scores
        // and third-layer unlocks stay.
        storage.remove(KEY_UNLOCKED_SECRETS)
    }

    // Achievement functions
    fun recordAchievement(achievementId: String) {
        // Uses the same copy, add and write pattern as unlockSecret, on the achievements key.
        val achievements = getAchievements().toMutableSet()
        achievements.add(achievementId)
        storage.putStringSet(KEY_ACHIEVEMENTS, achievements)
    }

    fun hasAchievement(achievementId: String): Boolean {
        return getAchievements().contains(achievementId)
    }

    fun getAchievements(): Set<String> {
        return storage.getStringSet(KEY_ACHIEVEMENTS, emptySet())
    }

    // Icon tap tracking
    fun incrementTapCount(elementId: String): Int {
        val key = KEY_TAP_COUNT_PREFIX + elementId
        // A missing key reads as 0, so the first tap on an element returns 1 and the next returns
        // 2.
        val count = storage.getInt(key, 0) + 1
        storage.putInt(key, count)
        // Returns the new value, so the caller can compare it to a threshold without a second
        // read.
        return count
    }

    fun getTapCount(elementId: String): Int {
        val key = KEY_TAP_COUNT_PREFIX + elementId
        return storage.getInt(key, 0)
    }

    fun resetTapCount(elementId: String) {
        // Removing the key gives the same later reads as writing 0, because getTapCount defaults
        // to 0.
        storage.remove(KEY_TAP_COUNT_PREFIX + elementId)
    }

    // Icon state management
    fun saveIconStates(icons: List<WeatherType>) {
        // Stores the enum names joined by commas, such as SUNNY,CLOUDY,RAIN; loadIconStates
        // reverses this.
        val iconString = icons.joinToString(",") { it.name }
        storage.putString(KEY_ICON_STATES, iconString)
    }

    fun loadIconStates(): List<WeatherType>? {
        // When no row has been saved, this returns null rather than an empty list.
        val iconString = storage.getString(KEY_ICON_STATES, null) ?: return null
        return try {
            // valueOf throws for any token that is not a WeatherType name, and the catch turns
            // that into null. One bad token therefore discards the whole row instead of returning
            // part of it.
            iconString.split(",").map { WeatherType.valueOf(it) }
        } catch (e: Exception) {
            null
        }
    }

    fun isDefaultSequence(icons: List<WeatherType>): Boolean {
        // True only for the exact seven-icon order in DEFAULT_ICON_SEQUENCE.
        return icons == DEFAULT_ICON_SEQUENCE
    }

    /**
     * Removes the unlocked secrets, the saved icon row and the achievements. Tap counts, high
     * scores and third-layer unlocks are kept; clearAllData removes those too.
     */
    fun resetAllProgress() {
        storage.remove(KEY_UNLOCKED_SECRETS)
        storage.remove(KEY_ICON_STATES)
        storage.remove(KEY_ACHIEVEMENTS)
    }

    // Secret game high score management
    fun saveSecretGameScore(gameId: String, score: Int): Boolean {
        // A null here means no score has been stored yet, and in that case any score is saved.
        val currentHigh = getSecretGameHighScore(gameId)
        // The new score must be strictly greater. With a best of 120, saving 120 or 95 returns
        // false and writes nothing, while 130 replaces it and returns true.
        if (currentHigh == null || score > currentHigh) {
            storage.putInt(KEY_SECRET_HIGH_SCORE_PREFIX + gameId, score)
            return true
        }
        return false
    }

    fun getSecretGameHighScore(gameId: String): Int? {
        // A missing key reads as -1, and any negative stored value is also reported as no score.
        val score = storage.getInt(KEY_SECRET_HIGH_SCORE_PREFIX + gameId, -1)
        return if (score >= 0) score else null
    }

    fun clearSecretGameHighScore(gameId: String) {
        storage.remove(KEY_SECRET_HIGH_SCORE_PREFIX + gameId)
    }

    // Third-layer unlock management
    fun unlockThirdLayer(unlockId: String) {
        // Uses the same copy, add and write pattern, on the third-layer set.
        val unlocks = getThirdLayerUnlocks().toMutableSet()
        unlocks.add(unlockId)
        storage.putStringSet(KEY_THIRD_LAYER_UNLOCKS, unlocks)
    }

    fun isThirdLayerUnlocked(unlockId: String): Boolean {
        return getThirdLayerUnlocks().contains(unlockId)
    }

    fun getThirdLayerUnlocks(): Set<String> {
        return storage.getStringSet(KEY_THIRD_LAYER_UNLOCKS, emptySet())
    }

    fun hasAllThirdLayerUnlocks(): Boolean {
        val unlocks = getThirdLayerUnlocks()
        // Requires only the breakout theme, snake tracks and pong track select; the other UNLOCK_
        // ids do not affect the result.
        return unlocks.contains(UNLOCK_BREAKOUT_THEME) &&
               unlocks.contains(UNLOCK_SNAKE_TRACKS) &&
               unlocks.contains(UNLOCK_PONG_TRACK_SELECT)
    }

    fun clearAllData() {
        // Calls clear on the storage that holds every key this class writes, unlike the key-by-key
        // removals in the reset methods.
        storage.clear()
    }
}
