/*
 * Drives WeatherRepository against a local MockWebServer, with settings written through
 * UserPreferencesRepository on the app's DataStore, and checks the exact path, query and headers
 * each call sends. Both tests share that DataStore, so clearStore wipes it before each test and
 * stop shuts the server down after. Requests are read back in the order they were made, so each
 * takeRequest matches the fetch just before it.
 */
package app.evdatix.weather.data.repository

import app.evdatix.weather.data.local.UserPreferencesRepository
import app.evdatix.weather.data.local.dataStore
import app.evdatix.weather.domain.model.Place
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WeatherRepositoryTest {
    private val server = MockWebServer()
    private val prefs = UserPreferencesRepository(RuntimeEnvironment.getApplication())
    private val repository = WeatherRepository(prefs)
    /**
     * One-entry forecast whose single instant air_temperature of 4.5 is what fetchWeather must
     * return as the current temperature.
     */
    private val forecast = """{"properties":{"timeseries":[{"time":"2030-01-01T00:00:00Z",
        "data":{"instant":{"details":{"air_temperature":4.5}}}}]}}"""

    @Before
    fun clearStore() = runBlocking<Unit> { RuntimeEnvironment.getApplication().dataStore.edit { it.clear() } }

    @After
    fun stop() = server.shutdown()

    @Test
    fun weatherRequestFillsKeyBearerUserAgentAndRoundsCoordinates() = runBlocking {
        // Two canned replies, one for each fetchWeather call below; MockWebServer hands them out
        // in enqueue order.
        repeat(2) { server.enqueue(MockResponse().setBody(forecast)) }
        // The {key} placeholder in the stored URL is filled with the API key, as the asserted path
        // /v1/k1/compact shows.
        prefs.setWeatherApiUrl("${server.url("/")}v1/{key}/compact")
        prefs.setWeatherApiKey("k1")
        val data = repository.fetchWeather(Place(latitude = 59.913949, longitude = 10.75226))
        assertEquals(4.5, data.current.temperature)
        server.takeRequest().run {
            // Coordinates are rounded to four decimals, so 59.913949 becomes 59.9139 and 10.75226
            // becomes 10.7523, and the key is also appended as a query parameter.
            assertEquals("/v1/k1/compact?lat=59.9139&lon=10.7523&key=k1", path)
            assertEquals("Bearer k1", getHeader("Authorization"))
            assertEquals("WeatherApp/1.0.0", getHeader("User-Agent"))
        }

        // A blank key counts as no key: the placeholder is left empty, and neither the key
        // parameter nor the Authorization header is sent.
        prefs.setWeatherApiKey("  ")
        // A stored user agent replaces the default WeatherApp/1.0.0 header.
        prefs.setWeatherUserAgent("MyWeather/2.0 (me@example.org)")
        // A negative latitude rounds the same way (-33.86786 to -33.8679), and an unrecognised
        // timezone still yields a request.
        repository.fetchWeather(Place(latitude = -33.86786, longitude = 151.20732, timezone = "Not/AZone"))
        server.takeRequest().run {
            assertEquals("/v1//compact?lat=-33.8679&lon=151.2073", path)
            assertNull(getHeader("Authorization"))
            assertEquals("MyWeather/2.0 (me@example.org)", getHeader("User-Agent"))
        }
    }

    @Test
    fun citySearchSkipsShortQueriesAndUsesOnlyTheCustomUrl() = runBlocking {
        prefs.setCustomGeocodingUrl(server.url("/search").toString())
        prefs.setGeocodingApiKey("g1")
        // The query is trimmed before the length check, so B alone is too short and no request
        // goes out.
        assertEquals(emptyList<Place>(), repository.searchCity(" B ", "en"))
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse().setBody("""{"results":[{"id":1,"name":"Bergen","latitude":60.392991,
            "longitude":5.324151,"country_code":"NO","admin1":"Vestland","country":"Norway","timezone":"Europe/Oslo"}]}"""))
        // Coordinates come back rounded (60.392991 to 60.393, 5.324151 to 5.3242), and region,
        // country, code and timezone are kept.
        assertEquals(listOf(Place("Bergen", "Vestland", "Norway", "NO", 60.393, 5.3242, "Europe/Oslo")),
            repository.searchCity(" Ber ", "nb"))
        server.takeRequest().run {
            // The query is sent trimmed, the language is passed through, and the key travels both
            // as apikey and as a Bearer header.
            assertEquals("/search?name=Ber&language=nb&apikey=g1", path)
            assertEquals("Bearer g1", getHeader("Authorization"))
        }

        // A failing custom service gives no results and no fallback to the public services.
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(emptyList<Place>(), repository.searchCity("Bergen", "en"))
        // Two requests in all: one from the earlier search and one from this failed search.
        assertEquals(2, server.requestCount)
    }
}
