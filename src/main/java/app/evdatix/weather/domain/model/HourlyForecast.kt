/*
 * Holds one hourly forecast point; temperature, precipitation and symbol may be null.
 */
package app.evdatix.weather.domain.model

import java.time.Instant

data class HourlyForecast(
    val time: Instant,
    val temperature: Double?,
    val precipitation: Double?,
    val symbolCode: String?,
    val condition: WeatherCondition,
)
