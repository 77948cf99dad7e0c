/*
 * Holds one calendar date's forecast summary; values and symbol code are nullable, condition is
 * not.
 */
package app.evdatix.weather.domain.model

import java.time.LocalDate

data class DailyForecast(
    val date: LocalDate,
    val tempMax: Double?,
    val tempMin: Double?,
    val precipitationTotal: Double?,
    val symbolCode: String?,
    val condition: WeatherCondition,
)
