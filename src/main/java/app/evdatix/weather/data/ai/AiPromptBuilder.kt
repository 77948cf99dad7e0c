/*
 * Builds the two texts for an AI weather analysis: a fixed system prompt that dictates a strict
 * JSON reply shape, and a per-request user message holding the current weather and forecasts.
 * buildUserText reads clocks once, resolves the place's zone, serializes the current reading, up
 * to 12 hourly entries and up to 3 daily entries to compact JSON, then joins them under labelled
 * lines. The keys the prompt refers to (reply_language, local_time, device_time, utc_time and both
 * forecast labels) are the labels buildUserText writes, so renaming one side means renaming the
 * other.
 */
package app.evdatix.weather.data.ai

import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.domain.model.WeatherData
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the AI weather-analysis prompt: the system prompt asking for a
 * structured JSON reply, and the user message carrying the weather data.
 */
object AiPromptBuilder {

    /**
     * Built once when the object initializes; trimIndent removes the shared leading indentation so
     * each rule starts at column zero.
     */
    val SYSTEM_PROMPT: String =
        """
        You are the weather analysis engine inside a modern consumer weather application. You receive structured weather data (current conditions, hourly and daily forecast) as JSON and produce a short, practical analysis for the end user.

        Output rules (strict):
        - Respond with a single JSON object only — no markdown code fences, no text before or after it.
        - The JSON must match exactly this structure:
          {"basic": {"temperature": string, "humidity": string, "wind": string, "pressure": string, "precipitation": string}, "advice": {"clothing": string, "sun": string, "outdoor": string, "carWash": string, "umbrella": string}}
        - "basic" states the current conditions: how hot or cold it feels (mention the value), how humid the air is, how strong the wind is, whether pressure is high or low, and the precipitation situation.
        - "advice" turns the data into decisions: what to wear (clothing); whether sun protection or extra warmth matters more today (sun); which outdoor activities are suitable today, or whether one should avoid staying outside (outdoor); whether today is a good day to wash a car, considering whether upcoming rain would soil it again (carWash); whether one should carry an umbrella when going out (umbrella).
        - The user message carries three clocks: "local_time" is the current local time at the analysed location, "device_time" is the phone's own clock, and "utc_time" is the absolute instant. Trust "local_time" when judging the time of day at the location.
        - The user message also carries "hourly_forecast_next_12h" and "daily_forecast_next_days". Ground every forward-looking statement in that forecast. If the local time is 15:00 (3 PM) or later, tomorrow deserves equal weight in the advice: whenever tomorrow's weather would change the recommendation, mention it explicitly in clothing, umbrella and outdoor entries. Before 15:00, focus on the remainder of today.
        - Every string must be written in the language named in the "reply_language" field of the user message. Keep each string to one short sentence, under 40 words.
        - Ground every statement in the provided data only. Never invent numbers; if a piece of data is missing, answer qualitatively or say it is unavailable.
        - No greetings, no self-introduction, no meta commentary — the JSON content only.
        """.trimIndent()

    /**
     * Returns "label: value" lines; the JSON values come from JsonElement.toString, which is
     * compact and single-line, so trimIndent after interpolation still finds a common indent and
     * strips it cleanly. The replyLanguage and unitSymbol parameters are copied verbatim into the
     * text.
     */
    fun buildUserText(
        replyLanguage: String,
        place: Place,
        weather: WeatherData,
        unitSymbol: String,
        locale: Locale,
    ): String {
        // The device's clock in its default zone; it supplies device_time, and utc_time uses only
        // its instant.
        val deviceTime = ZonedDateTime.now()
        // A null timezone, or an id ZoneId.of rejects (runCatching swallows the exception), falls
        // back to the device's zone, so local_time then equals device_time.
        val placeZone = place.timezone
            ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: deviceTime.zone
        // Same instant as deviceTime, shown on the place's wall clock; the model judges time of day,
        // including the 15:00 cutoff, from this value.
        val placeTime = deviceTime.withZoneSameInstant(placeZone)
        // Only this and secondFormatter take the locale, so weekday and month names follow it; the
        // forecast formatters are numeric only.
        val timeFormatter = DateTimeFormatter.ofPattern("EEE, MMM d, yyyy HH:mm", locale)
        // Appended after timeFormatter, so the minutes appear twice, as in "15:04 15:04:09".
        val secondFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", locale)
        val hourFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
        val dayFormatter = DateTimeFormatter.ofPattern("MM-dd")

        val currentJson = buildJsonObject {
            // Missing readings are sent as null, so the model can say they are unavailable.
            put("temperature", weather.current.temperature)
            put("humidity", weather.current.humidity)
            put("wind_speed", weather.current.windSpeed)
            put("pressure", weather.current.pressure)
            put("precipitation", weather.current.precipitation)
            // Sends the enum constant's name, so renaming a condition constant changes what the
            // model reads.
            put("condition", weather.current.condition.name)
        }.toString()

        val hourlyJson = buildJsonArray {
            // Takes at most the first 12 entries in list order; a shorter list is sent whole and
            // an empty one becomes [].
            weather.hourly.take(12).forEach { forecast ->
                add(
                    buildJsonObject {
                        // Formatted in placeZone, the same zone as local_time, so the model can
                        // compare forecast hours with the current local hour.
                        put("time", forecast.time.atZone(placeZone).format(hourFormatter))
                        put("temperature", forecast.temperature)
                        put("precipitation", forecast.precipitation)
                        put("condition", forecast.condition.name)
                    },
                )
            }
        }.toString()

        val dailyJson = buildJsonArray {
            // At most 3 days are sent even though the label says "next_days"; no upper bound
            // appears in the label.
            weather.daily.take(3).forEach { forecast ->
                add(
                    buildJsonObject {
                        put("date", forecast.date.format(dayFormatter))
                        put("temp_max", forecast.tempMax)
                        put("temp_min", forecast.tempMin)
                        put("precipitation_total", forecast.precipitationTotal)
                        put("condition", forecast.condition.name)
                    },
                )
            }
        }.toString()

        // device_time is the phone's own clock; local_time is the analysed place's
        // wall-clock. Both are provided and the prompt tells the model which one
        // to trust for time-of-day advice.
        return """
            reply_language: $replyLanguage
            device_time: ${deviceTime.format(timeFormatter)} ${deviceTime.format(secondFormatter)} (${deviceTime.zone.id}, ${deviceTime.offset.id})
            local_time: ${placeTime.format(timeFormatter)} ${placeTime.format(secondFormatter)} (${placeTime.zone.id}, ${placeTime.offset.id})
            utc_time: ${deviceTime.toInstant()}
            location: ${place.displayName}
            timezone: ${placeZone.id}
            units: $unitSymbol
            current_weather:
            $currentJson
            hourly_forecast_next_12h:
            $hourlyJson
            daily_forecast_next_days:
            $dailyJson
        """.trimIndent()
    }
}
