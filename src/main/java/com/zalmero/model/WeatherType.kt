package com.zalmero.model

/**
 * 天气元素类型
 */
enum class WeatherType(val displayName: String, val icon: String) {
    SUNNY("Sunny", "☀️"),      // 晴天
    CLOUDY("Cloudy", "☁️"),    // 阴
    RAIN("Rain", "🌧️"),       // 雨
    STORM("Storm", "⛈️"),     // 暴雨
    SNOW("Snow", "❄️"),       // 雪
    TORNADO("Tornado", "🌪️"), // 龙卷风
    MOON("Moon", "🌙");       // 月亮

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
