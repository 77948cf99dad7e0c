/*
 * Defines the app's weather categories and maps symbol codes onto them by matching keywords in the
 * code.
 */
package app.evdatix.weather.domain.model

enum class WeatherCondition {
    CLEAR_DAY, CLEAR_NIGHT,
    PARTLY_CLOUDY_DAY, PARTLY_CLOUDY_NIGHT,
    CLOUDY, RAIN, THUNDERSTORM, SNOW, SLEET, HAIL, FOG;

    companion object {
        /**
         * Map a weather symbol code (e.g. `partlycloudy_day`) to an app condition.
         * Null or unknown codes fall back to CLOUDY.
         */
        fun fromSymbolCode(code: String?): WeatherCondition {
            if (code == null) return CLOUDY
            // Lowercasing first makes all keyword checks case-insensitive.
            val base = code.lowercase()
            // The first matching branch wins, so thunder outranks hail, snow, sleet and rain:
            // "rainandthunder" gives THUNDERSTORM and "heavysnowshowers" gives SNOW.
            return when {
                base.contains("thunder") -> THUNDERSTORM
                base.contains("hail") -> HAIL
                base.contains("snow") -> SNOW
                base.contains("sleet") -> SLEET
                base.contains("rain") || base.contains("showers") -> RAIN
                base.contains("fog") -> FOG
                // Every code not ending in "_day", whatever its suffix or with none, becomes the
                // night variant.
                base.contains("partlycloudy") || base.contains("fair") ->
                    if (base.endsWith("_day")) PARTLY_CLOUDY_DAY else PARTLY_CLOUDY_NIGHT
                base.contains("clearsky") ->
                    if (base.endsWith("_day")) CLEAR_DAY else CLEAR_NIGHT
                else -> CLOUDY
            }
        }
    }
}
