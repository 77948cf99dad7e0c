package app.evdatix.weather.domain.model

import java.time.Instant

/**
 * Pełny snapshot pogody.
 */
data class WeatherData(
    val current: CurrentWeather,
    val hourly: List<HourlyForecast>,
    val daily: List<DailyForecast>,
    val updatedAt: Instant = Instant.now(),
)
