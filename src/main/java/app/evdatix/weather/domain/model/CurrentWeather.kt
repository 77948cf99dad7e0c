/*
 * Holds one weather snapshot at an instant; readings may be null, but condition never is.
 */
package app.evdatix.weather.domain.model

import java.time.Instant

data class CurrentWeather(
    val time: Instant,
    val temperature: Double?,
    val humidity: Double?,
    val windSpeed: Double?,
    val pressure: Double?,
    val precipitation: Double?,
    val symbolCode: String?,
    val condition: WeatherCondition,
)
