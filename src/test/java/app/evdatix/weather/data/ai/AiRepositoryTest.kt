/*
 * Tests `AiRepository` against the `AiStub` handler served on a local `HttpServer`. A status list
 * lets each test make chosen calls fail before the handler is reached. The tests cover delta
 * streaming for three providers, the Retry and Failed events for failing statuses, reply JSON
 * parsing, and the missing-key check.
 */
package app.evdatix.weather.data.ai

import app.evdatix.weather.data.local.AiProviderConfig
import app.evdatix.weather.data.local.AiProviderType
import app.evdatix.weather.domain.model.AiErrorKeys
import app.evdatix.weather.domain.model.AiPartialParser
import app.evdatix.weather.domain.model.AiStreamEvent
import app.evdatix.weather.domain.model.CurrentWeather
import app.evdatix.weather.domain.model.HourlyForecast
import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.domain.model.WeatherCondition
import app.evdatix.weather.domain.model.WeatherData
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The repository's protocol, retry and reply rules against the AI stand-in on a local server. */
class AiRepositoryTest {
    /**
     * One repository and one server per test instance. JUnit creates a new instance for each test.
     */
    private val repo = AiRepository()
    /**
     * Counts calls to the server and indexes `statuses`, so tests that run several streams reset
     * it in between.
     */
    private val calls = AtomicInteger()
    /** Answers each call with this status before handing it to the stand-in; 0 passes through. */
    private var statuses = listOf<Int>()
    /**
     * Loaded by class name because `AiStub` lives in the default package, which Kotlin code in a
     * named package cannot import.
     */
    private val stub = Class.forName("AiStub").getDeclaredConstructor().newInstance() as HttpHandler
    /**
     * Port 0 lets the OS pick a free port. The single "/ai" context catches every provider base
     * below, because `HttpServer` contexts match by path prefix.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/ai") { ex ->
            val status = statuses.getOrElse(calls.getAndIncrement()) { 0 }
            // A length of -1 sends the status with no body.
            if (status == 0) stub.handle(ex) else { ex.sendResponseHeaders(status, -1); ex.close() }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val place = Place(name = "Oslo", latitude = 59.91, longitude = 10.75, timezone = "Europe/Oslo")
    private val now = Instant.now()
    /**
     * Twelve hourly entries, rain only in the third (1.2), and no days. The current temperature of
     * 12.5 is checked in the parsed result.
     */
    private val weather = WeatherData(
        CurrentWeather(now, 12.5, 81.0, 4.0, 1003.0, 0.0, "cloudy", WeatherCondition.CLOUDY),
        (1..12).map { HourlyForecast(now.plusSeconds(3600L * it), 12.0, if (it == 3) 1.2 else 0.0, "rain", WeatherCondition.RAIN) },
        emptyList(),
    )

    @After
    fun stop() = server.stop(0)

    /**
     * `toList` collects the whole flow, so each test sees every event up to and including the
     * final Completed or Failed event.
     */
    private fun run(provider: AiProviderType, config: AiProviderConfig) = runBlocking {
        repo.analyzeWeatherStream(provider, config, "English", place, weather, "°C", Locale.ENGLISH).toList()
    }

    /**
     * Mirrors the bases the harness stores for each provider, so both kinds of test reach the same
     * paths.
     */
    private fun base(provider: AiProviderType) = when (provider) {
        AiProviderType.GOOGLE -> "$url/ai/v1beta"
        AiProviderType.ANTHROPIC -> "$url/ai"
        else -> "$url/ai/v1"
    }

    @Test
    fun eachProtocolStreamsDeltasThenTheParsedResult() {
        // One provider for each of the three base paths, with DEEPSEEK taking the `/ai/v1` branch.
        for (provider in listOf(AiProviderType.GOOGLE, AiProviderType.ANTHROPIC, AiProviderType.DEEPSEEK)) {
            // The model is left empty, yet the result names `AiProviderDefaults.model(provider)`,
            // so an empty model falls back to the provider default.
            val events = run(provider, AiProviderConfig("key", base(provider), ""))
            val deltas = events.filterIsInstance<AiStreamEvent.Delta>()
            assertTrue("$provider: ${events.size} events", deltas.size > 5)
            val result = (events.last() as AiStreamEvent.Completed).result
            assertEquals(provider.name, result.providerName)
            assertEquals(AiProviderDefaults.model(provider), result.modelName)
            assertTrue(result.basic.temperature, result.basic.temperature.contains("12.5"))
            with(result.advice) { assertTrue(listOf(clothing, sun, outdoor, carWash, umbrella).none { it.isBlank() }) }
            // The deltas put together are the reply the partial parser reads while streaming.
            val text = deltas.joinToString("") { it.text }
            assertEquals(result.advice.clothing, AiPartialParser.extract(text)["clothing"])
        }
    }

    @Test
    fun retryableFailuresStartOverOthersFailAtOnce() {
        // 503 and then 429 each give a Retry event numbered from 2, and the third call completes.
        // That yields Retry(2) and Retry(3).
        statuses = listOf(503, 429)
        val events = run(AiProviderType.OPENAI, AiProviderConfig("key", base(AiProviderType.OPENAI), "m"))
        assertEquals(listOf(AiStreamEvent.Retry(2), AiStreamEvent.Retry(3)), events.filterIsInstance<AiStreamEvent.Retry>())
        assertTrue(events.last() is AiStreamEvent.Completed)

        // Reset so that the new status list is read from its first entry.
        calls.set(0)
        // A 401 gives a single Failed event with no Retry.
        statuses = listOf(401)
        val rejected = run(AiProviderType.OPENAI, AiProviderConfig("key", base(AiProviderType.OPENAI), "m"))
        assertEquals(AiErrorKeys.ANALYSIS_FAILED, (rejected.single() as AiStreamEvent.Failed).error.message)

        calls.set(0)
        // Three 500s give two Retry events and then CONNECTION_FAILED, so the repository stops
        // after three attempts.
        statuses = listOf(500, 500, 500)
        val down = run(AiProviderType.OPENAI, AiProviderConfig("key", base(AiProviderType.OPENAI), "m"))
        assertEquals(2, down.count { it is AiStreamEvent.Retry })
        assertEquals(AiErrorKeys.CONNECTION_FAILED, (down.last() as AiStreamEvent.Failed).error.message)
    }

    @Test
    fun replyJsonToleratesFencesElseIsUnparseable() {
        // A reply wrapped in a json code fence still parses.
        val fenced = repo.parseResult("```json\n{\"advice\":{\"sun\":\"Sunscreen.\"}}\n```", AiProviderType.QWEN, "qwen-flash")
        assertEquals("Sunscreen.", (fenced as AiStreamEvent.Completed).result.advice.sun)
        // Plain prose and an `advice` that is an array instead of an object both end in
        // UNPARSEABLE.
        for (reply in listOf("Sorry, I cannot help with that.", "{\"advice\": [1]}")) {
            assertEquals(AiErrorKeys.UNPARSEABLE, ((repo.parseResult(reply, AiProviderType.QWEN, "m")) as AiStreamEvent.Failed).error.message)
        }
    }

    @Test
    fun missingKeyFailsWithoutARequest() = runBlocking {
        // A key of one space counts as missing. The call counter staying at 0 shows that no
        // request was sent.
        val config = AiProviderConfig(" ", base(AiProviderType.GOOGLE), "")
        assertEquals(AiErrorKeys.MISSING_API_KEY, repo.testConnection(AiProviderType.GOOGLE, config).errorMessage)
        assertEquals(0, calls.get())
    }
}
