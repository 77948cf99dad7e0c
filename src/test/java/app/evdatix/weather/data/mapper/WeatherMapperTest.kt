/*
 * Builds compact-format forecast JSON by hand, decodes it into `MetWeatherResponseDto` and checks
 * how `WeatherMapper` maps it to current, hourly and daily weather for a target zone. It also
 * checks how symbol codes map to conditions. `entry` builds one timeseries entry and `map` wraps
 * the entries in a response and runs the mapper.
 */
package app.evdatix.weather.data.mapper

import app.evdatix.weather.data.remote.dto.MetWeatherResponseDto
import app.evdatix.weather.domain.model.WeatherCondition
import app.evdatix.weather.domain.model.WeatherCondition.*
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WeatherMapperTest {
    /**
     * Unknown keys such as "type" are skipped rather than failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** One compact-format timeseries entry; null parts are left out as the API does. */
    private fun entry(time: Instant, temp: Double, s1: String? = null, p1: Double? = null,
                      s6: String? = null, p6: Double? = null, s12: String? = null): String {
        // When both the symbol and the amount are null, the period key is left out entirely.
        // Otherwise a missing part is written as JSON null, for example a symbol with no amount
        // gives "precipitation_amount":null.
        fun period(name: String, s: String?, p: Double?) = if (s == null && p == null) "" else
            ""","$name":{"summary":{"symbol_code":${s?.let { "\"$it\"" }}},"details":{"precipitation_amount":$p}}"""
        // Only the temperature varies between entries. Humidity, wind and pressure are fixed so
        // `current` can be checked against them.
        return """{"time":"$time","data":{"instant":{"details":{"air_temperature":$temp,"relative_humidity":80.5,
            "wind_speed":3.2,"air_pressure_at_sea_level":1012.4,"cloud_area_fraction":50}}""" +
            period("next_1_hours", s1, p1) + period("next_6_hours", s6, p6) + period("next_12_hours", s12, null) + "}}"
    }

    /**
     * UTC by default, so local dates equal UTC dates unless a zone is passed.
     */
    private fun map(entries: List<String>, zone: ZoneId = ZoneId.of("UTC")) = WeatherMapper.mapToWeatherData(
        json.decodeFromString<MetWeatherResponseDto>("""{"type":"Feature","properties":{"timeseries":[${entries.joinToString(",")}]}}"""),
        zone)

    @Test
    fun emptyOrMissingSeriesThrows() {
        // No properties, no timeseries and an empty timeseries all throw IllegalArgumentException.
        for (body in listOf("{}", """{"properties":{}}""", """{"properties":{"timeseries":[]}}""")) {
            assertThrows(IllegalArgumentException::class.java) {
                WeatherMapper.mapToWeatherData(json.decodeFromString<MetWeatherResponseDto>(body), ZoneId.of("UTC"))
            }
        }
    }

    @Test
    fun currentIsFirstEntryAndHourlyDropsEntriesOlderThanHalfAnHour() {
        // Whole seconds keep the time strings simple to write and to parse back.
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        // Entries sit at -45, -15 and +45 minutes. The first becomes `current` even though it is
        // 45 minutes old, while `hourly` keeps only the last two.
        val data = map(listOf(
            entry(now.minusSeconds(45 * 60), 1.0, "rain", 0.7),
            entry(now.minusSeconds(15 * 60), 2.0, "fair_day", 0.0),
            entry(now.plusSeconds(45 * 60), 3.0, "cloudy", 0.1),
        ))
        with(data.current) {
            // `current` takes its amount (0.7) and its condition (rain) from the first entry's
            // 1-hour period.
            assertEquals(1.0, temperature); assertEquals(80.5, humidity); assertEquals(3.2, windSpeed)
            assertEquals(1012.4, pressure); assertEquals(0.7, precipitation); assertEquals(RAIN, condition)
        }
        assertEquals(listOf(2.0, 3.0), data.hourly.map { it.temperature })
        // "fair_day" maps to PARTLY_CLOUDY_DAY.
        assertEquals(listOf(PARTLY_CLOUDY_DAY, CLOUDY), data.hourly.map { it.condition })
    }

    @Test
    fun daysGroupInTargetZoneWithMiddaySymbolAndPrecipitationFallback() {
        // Midnight UTC, so the offsets below are hours after midnight UTC.
        val day = Instant.parse("2030-06-01T00:00:00Z")
        // Tokyo is UTC+9: 16:00Z on June 1 is already June 2 there.
        val data = map(listOf(
            entry(day.plusSeconds(0 * 3600), 10.0, "fog", 1.0, "rain", 9.0),           // 09:00 local, June 1
            entry(day.plusSeconds(3 * 3600), 14.0, null, null, "clearsky_day", 2.0),  // 12:00 -> midday symbol, 6 h amount
            entry(day.plusSeconds(6 * 3600), 12.0, null, null, null, null, "snow"),   // 15:00, no amount, 12 h symbol
            entry(day.plusSeconds(16 * 3600), 5.0, "heavyrain", 0.5),                  // 01:00 local, June 2
            entry(day.plusSeconds(18 * 3600), 6.0, "sleet", null),                    // 03:00, no amount
            entry(day.plusSeconds(20 * 3600), 7.0, "cloudy", 0.25),                    // 05:00; no midday entry
        ), ZoneId.of("Asia/Tokyo"))
        // The six entries fall on two Tokyo dates, three on each.
        assertEquals(listOf(LocalDate.of(2030, 6, 1), LocalDate.of(2030, 6, 2)), data.daily.map { it.date })
        val (first, second) = data.daily
        // The maximum and minimum of 10, 14 and 12.
        assertEquals(14.0, first.tempMax); assertEquals(10.0, first.tempMin)
        // 1.0 + 2.0 + 0 = 3.0. The 1-hour amount is used before the 6-hour one (1.0, not 9.0), the
        // 6-hour amount only when no 1-hour amount exists (2.0), and an entry with neither adds
        // nothing.
        assertEquals(3.0, first.precipitationTotal!!, 1e-9)
        // The 12:00 local entry supplies the day's symbol.
        assertEquals("clearsky_day", first.symbolCode); assertEquals(CLEAR_DAY, first.condition)
        // 0.5 + 0 + 0.25, with the entry that has a symbol but no amount adding nothing.
        assertEquals(0.75, second.precipitationTotal!!, 1e-9)
        // The hours are 01, 03 and 05, so the middle of the three, the 03:00 entry, is picked.
        assertEquals("sleet", second.symbolCode) // the middle entry when no hour lies in 11..14
        // With no 1-hour or 6-hour symbol, the condition comes from the 12-hour symbol.
        assertEquals(SNOW, map(listOf(entry(day, 1.0, null, null, null, null, "snow"))).current.condition)
        // A day with no amounts at all gets a null total, not 0.
        assertEquals(null, map(listOf(entry(day, 1.0))).daily.single().precipitationTotal)
    }

    @Test
    fun symbolCodesMapToConditions() {
        // The mixed-case "Clearsky_Day" still maps to CLEAR_DAY, "polartwilight" counts as night,
        // "sleetshowers_day" maps to SLEET, and a null code gives CLOUDY.
        val expected = mapOf(
            "Clearsky_Day" to CLEAR_DAY, "clearsky_polartwilight" to CLEAR_NIGHT, "fair_day" to PARTLY_CLOUDY_DAY,
            "partlycloudy_night" to PARTLY_CLOUDY_NIGHT, "cloudy" to CLOUDY, "heavyrain" to RAIN,
            "rainandthunder" to THUNDERSTORM, "sleetshowers_day" to SLEET, "snow" to SNOW, "fog" to FOG, "hail" to HAIL,
            null to CLOUDY,
        )
        // The code is the assertion message, so a failure names the symbol that mapped wrongly.
        expected.forEach { (code, condition) -> assertEquals(code, condition, WeatherCondition.fromSymbolCode(code)) }
    }
}
