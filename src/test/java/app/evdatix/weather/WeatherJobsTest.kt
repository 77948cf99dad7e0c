/*
 * Drives the weather screen end to end: it locates the device, searches, picks a place, toggles
 * units and recovers from errors. Each test launches the harness, waits for the first weather
 * load, then acts either through the UI (click, setText, scrollTo) or straight on the view model.
 * It asserts on both the view model's state and the rendered text. Where timing matters, a
 * MockWebServer proxy in front of the harness server delays chosen requests.
 */
package app.evdatix.weather

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import app.evdatix.weather.data.local.TemperatureUnit
import app.evdatix.weather.data.local.UserPreferencesRepository
import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.ui.viewmodel.WeatherErrorType
import app.evdatix.weather.ui.viewmodel.WeatherViewModel
import java.net.URL
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The weather jobs (locate, search, weather shown, unit toggle) from the app's start, with the stubs. */
@RunWith(RobolectricTestRunner::class)
class WeatherJobsTest {
    /**
     * Assigned by `launch` at the start of each test and closed in `tearDown`.
     */
    private lateinit var h: AppHarness
    /**
     * Looked up again on every read from the activity's ViewModel store, so it is the
     * activity-scoped instance the screen also uses.
     */
    private val vm get() = ViewModelProvider(h.activity)[WeatherViewModel::class.java]
    /**
     * A getter, not a snapshot, so conditions inside `waitUntil` see each new state.
     */
    private val state get() = vm.uiState.value

    @After
    fun tearDown() = h.close()

    /**
     * The name check is needed because the previous place's `weatherData` stays non-null while a
     * new one loads. The `isLoading` check makes sure the data belongs to the finished load.
     */
    private fun waitForWeather(placeName: String) = h.waitUntil {
        state.place?.displayName == placeName && state.weatherData != null && !state.isLoading
    }

    /** Waits until a node reads exactly [text]: state changes reach the screen a frame later. */
    private fun shows(text: String) = h.waitUntil { h.node(text, exact = true) != null }

    /**
     * Rounds Celsius as is, or converts it first with F = C·9/5+32. For example, 12.5 gives "13°"
     * in Celsius, and in Fahrenheit 54.5 rounds to "55°". A null temperature throws.
     */
    private fun degrees(celsius: Double?, unit: TemperatureUnit = TemperatureUnit.CELSIUS) =
        "${(if (unit == TemperatureUnit.CELSIUS) celsius!! else celsius!! * 9 / 5 + 32).roundToInt()}°"

    @Test
    fun startLocatesThePlaceAndShowsItsWeather() {
        // The coordinates match the default, spelled out because the expected name below is
        // derived from them.
        h = AppHarness.launch(location = 59.9139 to 10.7522)
        // The reverse geocoder is a public host out of reach, so the place is named by its coordinates.
        h.waitForText("59.91, 10.75")
        waitForWeather("59.91, 10.75")
        // A place found by locating the device is flagged as the current location, which the "My
        // location" text below reflects.
        assertTrue(state.place!!.isCurrentLocation)
        h.waitForText("My location")
        val weather = state.weatherData!!
        // Exactly 24 hourly entries and at least a week of days come back from the harness's
        // weather response.
        assertEquals(24, weather.hourly.size)
        assertTrue(weather.daily.size >= 7)
        shows(degrees(weather.current.temperature))
        // Humidity is shown with no decimals and a percent sign, for example 81.0 becomes "81%".
        shows("%.0f%%".format(weather.current.humidity))
        // "Today" sits further down the scrolling content, so it is reached by scrolling rather
        // than by waiting.
        h.scrollTo("Today")
    }

    @Test
    fun searchListsMatchesAndPickingOneLoadsItsWeather() {
        h = AppHarness.launch()
        waitForWeather("59.91, 10.75")
        // `setText` finds the field through its "Search city" text and writes "Ber" through the
        // SetText action.
        h.setText("Search city", "Ber")
        // The search for "Ber" yields four matches; the displayed names below include the region
        // when one is given.
        h.waitUntil { state.searchResults.size == 4 }
        listOf("Berlin", "Bergen, Vestland", "Bern", "Bergamo, Lombardy").forEach(::shows)
        // An exact match keeps the click off any node whose text merely contains "Bergen,
        // Vestland".
        h.click("Bergen, Vestland", exact = true)
        waitForWeather("Bergen, Vestland")
        // Picking a result empties the result list, and the chosen place keeps its timezone.
        assertEquals(emptyList<Any>(), state.searchResults)
        assertEquals("Europe/Oslo", state.place!!.timezone)
        shows(degrees(state.weatherData!!.current.temperature))
        // The local time is expected as "HH:mm" in the place's zone, for example "14:05".
        val bergenTime = ZonedDateTime.now(ZoneId.of("Europe/Oslo")).format(DateTimeFormatter.ofPattern("HH:mm"))
        h.waitUntil { state.localTimeText == bergenTime }
    }

    @Test
    fun aLaterPickWinsOverASlowerEarlierLoad() {
        h = AppHarness.launch()
        waitForWeather("59.91, 10.75")
        // Oslo's weather comes back 2 s late, Bergen's at once, both from the stubs.
        val slow = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (request.requestUrl!!.queryParameter("lat")!!.startsWith("59")) Thread.sleep(2000)
                    // `request.path` includes the query string, so latitude and longitude reach
                    // the harness server unchanged.
                    return MockResponse().setBody(URL(h.stubUrl + request.path).readText())
                }
            }
        }
        // From here on, weather loads go through the proxy. `url()` starts the MockWebServer if it
        // is not running yet.
        runBlocking { UserPreferencesRepository(h.activity).setWeatherApiUrl(slow.url("/weather/compact").toString()) }
        // Reselecting the current place starts the slow load first; Bergen's fast load is started
        // right after it.
        vm.selectPlace(state.place!!)
        vm.selectPlace(Place(name = "Bergen", latitude = 60.393, longitude = 5.3242))
        waitForWeather("Bergen")
        val bergen = state.weatherData!!.current
        // The wait outlasts the 2 s delay so the slow reply can arrive, and `idle` runs whatever
        // it posts to the main thread. Bergen's data must still be shown afterwards, with no error
        // set.
        Thread.sleep(2500)
        h.idle()
        assertEquals(bergen, state.weatherData?.current)
        assertEquals(null, state.errorType)
        slow.shutdown()
    }

    @Test
    fun aStaleFixIsTakenAfterTheWaitAndNoProviderRequestIsLeftRunning() {
        h = AppHarness.launch()
        waitForWeather("59.91, 10.75")
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Both timestamps are two hours old: 7,200,000 ms and 7,200,000,000,000 ns each equal
            // 7,200 s.
            latitude = 60.393; longitude = 5.3242; time = System.currentTimeMillis() - 7_200_000
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - 7_200_000_000_000
        })
        vm.loadInitialLocation()
        // The place is named by its coordinates to two decimals, as at start.
        waitForWeather("60.39, 5.32")
        // No GPS location request may remain registered once the stale fix has been used.
        assertEquals(emptyList<Any>(), shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER))
    }

    @Test
    fun unitToggleIsStoredAndEveryTemperatureFollows() {
        h = AppHarness.launch()
        waitForWeather("59.91, 10.75")
        val weather = state.weatherData!!
        // Clicking the unit label toggles the unit, after which "°F" must appear.
        h.click("°C", exact = true)
        h.waitForText("°F")
        // A new repository reads the same DataStore, which confirms the unit was stored and not
        // only held in UI state.
        val stored = runBlocking { UserPreferencesRepository(h.activity).userPreferencesFlow.first().temperatureUnit }
        assertEquals(TemperatureUnit.FAHRENHEIT, stored)
        val f = TemperatureUnit.FAHRENHEIT
        shows(degrees(weather.current.temperature, f))
        // Checks one hourly entry, the current temperature above and the day row below, so all
        // three places follow the unit.
        shows(degrees(weather.hourly[1].temperature, f))
        val today = weather.daily.first()
        // A day row shows "min / max", for example "50° / 61°", further down the list.
        h.scrollTo("${degrees(today.tempMin, f)} / ${degrees(today.tempMax, f)}")
    }

    @Test
    fun noLocationShowsLocationErrorAndLocateTriesAgain() {
        h = AppHarness.launch()
        waitForWeather("59.91, 10.75")
        val app = RuntimeEnvironment.getApplication()
        // With both permissions revoked, locating must fail with the location error and clear the
        // place.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        vm.loadInitialLocation() // what the Locate button runs
        h.waitForText("Location unavailable")
        assertEquals(WeatherErrorType.LOCATION, state.errorType)
        assertEquals(null, state.place)

        // Only fine location is granted back, which is enough for the retry to succeed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 60.393; longitude = 5.3242; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // A contains-match, so any node whose text includes "Locate me" is clicked.
        h.click("Locate me")
        waitForWeather("60.39, 5.32")
    }

    @Test
    fun failedFetchShowsFetchErrorAndRetryLoads() {
        // The `prefs` hook runs after the weather URL points at the harness server. Replacing
        // "compact" with "missing" turns it into ".../weather/missing", so the first load fails.
        h = AppHarness.launch(prefs = { it.setWeatherApiUrl(it.userPreferencesFlow.first().weatherApiUrl.replace("compact", "missing")) })
        h.waitForText("Could not load the weather.")
        assertEquals(WeatherErrorType.FETCH, state.errorType)
        // The URL is restored before Retry, so Retry alone makes the next load succeed.
        runBlocking { UserPreferencesRepository(h.activity).setWeatherApiUrl("${h.stubUrl}/weather/compact") }
        h.click("Retry")
        waitForWeather("59.91, 10.75")
        assertEquals(null, state.errorType)
    }
}
