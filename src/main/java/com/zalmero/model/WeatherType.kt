package com.zalmero.model

/**
 * Types of weather element
 */
enum class WeatherType(val displayName: String, val icon: String) {
    SUNNY("Sunny", "☀️"),      // Sunny
    CLOUDY("Cloudy", "☁️"),    // Cloudy
    RAIN("Rain", "🌧️"),       // Rain
    STORM("Storm", "⛈️"),     // Storm
    SNOW("Snow", "❄️"),       // Snow
    TORNADO("Tornado", "🌪️"), // Tornado
    MOON("Moon", "🌙");       // Moon

    companion object {
        fun random(): WeatherType {
            // Uniform over all seven entries; randomForGrid currently draws from the same set.
            return entries.random()
        }

        fun randomForGrid(): WeatherType {
            return entries.random()
        }
    }
}
