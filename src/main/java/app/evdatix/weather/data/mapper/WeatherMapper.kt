/*
 * Converts a weather provider response into the domain WeatherData: current conditions, up to 24
 * hourly entries and up to 7 daily summaries. Each timeseries item is first turned into a private
 * ParsedEntry, and items whose time cannot be parsed are dropped. All three outputs are then built
 * from that one parsed list.
 */
package app.evdatix.weather.data.mapper

import app.evdatix.weather.data.remote.dto.MetTimeseriesItemDto
import app.evdatix.weather.data.remote.dto.MetWeatherResponseDto
import app.evdatix.weather.domain.model.CurrentWeather
import app.evdatix.weather.domain.model.DailyForecast
import app.evdatix.weather.domain.model.HourlyForecast
import app.evdatix.weather.domain.model.WeatherCondition
import app.evdatix.weather.domain.model.WeatherData

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

object WeatherMapper {

    fun mapToWeatherData(dto: MetWeatherResponseDto, targetZoneId: ZoneId): WeatherData {
        val timeseries = dto.properties?.timeseries ?: emptyList()
        if (timeseries.isEmpty()) {
            throw IllegalArgumentException("Empty weather timeseries received from provider")
        }

        val parsed = timeseries.mapNotNull { item -> parseTimeseriesItem(item) }
        
        // If every item's time fails to parse, parsed is empty and first() throws
        // NoSuchElementException instead of the IllegalArgumentException above. Current weather
        // comes from parsed, not filtered, so it can be older than the cutoff.
        val firstEntry = parsed.first()
        val currentWeather = CurrentWeather(
            time = firstEntry.time,
            temperature = firstEntry.temp,
            humidity = firstEntry.humidity,
            windSpeed = firstEntry.wind,
            pressure = firstEntry.pressure,
            precipitation = firstEntry.precip,
            symbolCode = firstEntry.symbol,
            condition = WeatherCondition.fromSymbolCode(firstEntry.symbol)
        )

        // Drop entries older than 30 minutes
        val cutoff = Instant.now().minusSeconds(1800) // 30 min ago
        // Keeps only entries strictly after now minus 1800 seconds. At 12:40, an entry at 12:00 is
        // dropped and one at 12:15 is kept.
        val filtered = parsed.filter { it.time.isAfter(cutoff) }

        // Hourly
        val hourlyList = filtered.take(24).map { entry ->
            HourlyForecast(
                time = entry.time,
                temperature = entry.temp,
                precipitation = entry.precip,
                symbolCode = entry.symbol,
                condition = WeatherCondition.fromSymbolCode(entry.symbol)
            )
        }

        // Daily aggregation
        val groupedByDay = parsed.groupBy { entry ->
            ZonedDateTime.ofInstant(entry.time, targetZoneId).toLocalDate()
        }

        // groupBy keeps first-seen order, so take(7) yields the earliest seven local dates.
        // Because grouping uses parsed, today's summary includes past entries.
        val dailyList = groupedByDay.entries.take(7).map { (date, entries) ->
            val temps = entries.mapNotNull { it.temp }
            val precips = entries.mapNotNull { it.precip }
            // Sums only the non-null amounts, which may mix 1-hour and 6-hour values. The total is
            // null only when no entry has any amount.
            val totalPrecip = if (precips.isEmpty()) null else precips.sum()

            // Find representative condition (around midday)
            val representative = entries.find { entry ->
                val hour = ZonedDateTime.ofInstant(entry.time, targetZoneId).hour
                // Picks the first entry whose local hour is 11 to 14 inclusive. Otherwise it takes
                // the middle entry; for example, 5 entries gives index 2. groupBy never produces
                // an empty list.
                hour in 11..14
            } ?: entries[entries.size / 2] // Fallback to middle item

            DailyForecast(
                date = date,
                tempMax = temps.maxOrNull(),
                tempMin = temps.minOrNull(),
                precipitationTotal = totalPrecip,
                symbolCode = representative.symbol,
                condition = WeatherCondition.fromSymbolCode(representative.symbol)
            )
        }

        return WeatherData(
            current = currentWeather,
            hourly = hourlyList,
            daily = dailyList
        )
    }

    private fun parseTimeseriesItem(item: MetTimeseriesItemDto): ParsedEntry? {
        // Any Throwable from parsing becomes null, so mapNotNull skips the item.
        val instant = try {
            Instant.parse(item.time)
        } catch (e: Throwable) {
            null
        } ?: return null

        val details = item.data?.instant?.details
        val next1h = item.data?.next1Hours
        val next6h = item.data?.next6Hours
        val next12h = item.data?.next12Hours

        // Precipitation prefers the 1-hour block, then the 6-hour block. The symbol also falls
        // back to the 12-hour block.
        val precip = next1h?.details?.precipitationAmount ?: next6h?.details?.precipitationAmount
        val symbol = next1h?.summary?.symbolCode ?: next6h?.summary?.symbolCode ?: next12h?.summary?.symbolCode

        return ParsedEntry(
            time = instant,
            temp = details?.airTemperature,
            humidity = details?.relativeHumidity,
            wind = details?.windSpeed,
            pressure = details?.airPressureAtSeaLevel,
            precip = precip,
            symbol = symbol
        )
    }

    /**
     * Nullable fields carry missing measurements through to the domain models as null.
     */
    private data class ParsedEntry(
        val time: Instant,
        val temp: Double?,
        val humidity: Double?,
        val wind: Double?,
        val pressure: Double?,
        val precip: Double?,
        val symbol: String?
    )
}
