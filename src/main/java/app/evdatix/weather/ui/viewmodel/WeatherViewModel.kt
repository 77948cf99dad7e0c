/*
 * Holds the weather screen's state in one StateFlow and updates it from several coroutines in
 * viewModelScope. On creation it starts a once-per-second clock, watches preferences for language
 * and temperature unit, and loads the device location. A resolved location goes to selectPlace,
 * which fetches weather and, alongside that, picks a map tile endpoint by probing hosts. City
 * search is debounced, and each new query or selection cancels the job started before it.
 */
package app.evdatix.weather.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.evdatix.weather.core.DefaultEndpoints
import app.evdatix.weather.data.local.TemperatureUnit
import app.evdatix.weather.data.local.UserPreferencesRepository
import app.evdatix.weather.data.repository.WeatherRepository
import app.evdatix.weather.domain.location.LocationTracker
import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.ui.locale.apiLanguageCode
import app.evdatix.weather.ui.locale.toLocale
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.Request

class WeatherViewModel(
    private val weatherRepository: WeatherRepository,
    internal val preferencesRepository: UserPreferencesRepository,
    private val locationTracker: LocationTracker
) : ViewModel() {

    /**
     * Every writer replaces the whole state through copy, so it changes only its own fields and
     * keeps the rest of the current value.
     */
    internal val _uiState = MutableStateFlow(WeatherUiState())
    val uiState: StateFlow<WeatherUiState> = _uiState.asStateFlow()

    /**
     * Each job holds the last coroutine launched by its method, so the next call can cancel it
     * before starting again.
     */
    private var searchJob: Job? = null
    private var selectJob: Job? = null

    /**
     * Both timeouts are 1.5 seconds, which stays under the 2-second limit that probeNetworkTile
     * puts on each probe.
     */
    internal val probeHttpClient = OkHttpClient.Builder()
        .connectTimeout(1500, TimeUnit.MILLISECONDS)
        .readTimeout(1500, TimeUnit.MILLISECONDS)
        .build()

    /**
     * observeClockLocale writes this value and the ticker reads it on each pass, so a language
     * change shows up within about one second.
     */
    internal val clockLocale = MutableStateFlow(Locale.getDefault())

    /**
     * These all run in viewModelScope, so each collector and the endless ticker stop when the
     * ViewModel is cleared.
     */
    init {
        startClockTicker()
        observeClockLocale()
        observePreferences()
        loadInitialLocation()
    }

    private fun observeClockLocale() {
        viewModelScope.launch {
            preferencesRepository.userPreferencesFlow.collect { prefs ->
                clockLocale.value = prefs.language.toLocale()
            }
        }
    }

    private fun startClockTicker() {
        viewModelScope.launch {
            var currentLocale: Locale? = null // Force trigger update on first run
            var fmtSecond = DateTimeFormatter.ofPattern("HH:mm:ss")
            var fmtMinute = DateTimeFormatter.ofPattern("HH:mm")

            // The loop only ends through cancellation, and delay is the point where that
            // cancellation takes effect.
            while (true) {
                val locale = clockLocale.value
                // Formatters are rebuilt only when the locale changes. On the first pass the
                // locale is compared with null, so they are always built.
                if (locale != currentLocale) {
                    currentLocale = locale
                    fmtSecond = DateTimeFormatter.ofPattern("HH:mm:ss", locale)
                    fmtMinute = DateTimeFormatter.ofPattern("HH:mm", locale)
                }

                val now = ZonedDateTime.now()
                // The place's timezone string goes to ZoneId.of. An invalid id throws, and the
                // code then falls back to device time.
                val tz = _uiState.value.place?.timezone
                val localTime = if (tz != null) {
                    try { now.withZoneSameInstant(ZoneId.of(tz)) } catch(e: Throwable) { now }
                } else now

                _uiState.value = _uiState.value.copy(
                    deviceTimeText = now.format(fmtSecond),
                    localTimeText = localTime.format(fmtMinute)
                )
                delay(1000L)
            }
        }
    }

    private fun observePreferences() {
        viewModelScope.launch {
            preferencesRepository.userPreferencesFlow.collect { prefs ->
                _uiState.value = _uiState.value.copy(temperatureUnit = prefs.temperatureUnit)
            }
        }
    }

    /**
     * A customUrl that is not blank and longer than 5 characters is returned without probing. For
     * example, "abc" is ignored and all three probes run. Otherwise three HEAD requests run at the
     * same time on the IO dispatcher. A probe counts as false if it throws, gets a non-success
     * status, or runs past 2 seconds.
     */
    internal suspend fun probeNetworkTile(customUrl: String): String = withContext(Dispatchers.IO) {
        if (!customUrl.isNullOrBlank() && customUrl.length > 5) {
            return@withContext customUrl
        }

        val googleDeferred = async {
            withTimeoutOrNull(2000L) {
                runCatching {
                    val googleReq = Request.Builder().url("https://mt1.google.com/vt/lyrs=y&x=1&y=0&z=1").head().build()
                    probeHttpClient.newCall(googleReq).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            } ?: false
        }

        val osmDeferred = async {
            withTimeoutOrNull(2000L) {
                runCatching {
                    val osmReq = Request.Builder().url("https://tile.openstreetmap.org/0/0/0.png").head().build()
                    probeHttpClient.newCall(osmReq).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            } ?: false
        }

        val gaodeDeferred = async {
            withTimeoutOrNull(2000L) {
                runCatching {
                    val gaodeReq = Request.Builder().url("https://webst01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=6&x=6&y=3&z=3").head().build()
                    probeHttpClient.newCall(gaodeReq).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            } ?: false
        }

        when {
            // The results are awaited in a fixed priority order, so a later host is used only if
            // every earlier one fails, even when it answered first. If all three fail, the result
            // is the same endpoint as the third choice.
            googleDeferred.await() -> DefaultEndpoints.TILE_GOOGLE
            osmDeferred.await() -> DefaultEndpoints.TILE_OSM
            gaodeDeferred.await() -> DefaultEndpoints.TILE_GAODE
            else -> DefaultEndpoints.TILE_GAODE
        }
    }

    /**
     * Runs once from init and is public, so the screen can retry after a location error.
     */
    fun loadInitialLocation() {
        viewModelScope.launch {
            // 清除所有错误状态
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, errorType = null)
            
            // A null location ends in the LOCATION error state with no place and no weather data.
            val coords = locationTracker.getCurrentLocation()
            if (coords != null) {
                // first() takes the current preferences once instead of collecting further
                // changes.
                val prefs = preferencesRepository.userPreferencesFlow.first()
                val lang = prefs.language.apiLanguageCode()
                
                // The resolved place is marked as the current location, and selectPlace then
                // controls the loading flag and errors.
                val place = weatherRepository.resolvePlaceName(coords.latitude, coords.longitude, lang).copy(isCurrentLocation = true)
                selectPlace(place)
            } else {
                _uiState.value = _uiState.value.copy(
                    isLoading = false, 
                    place = null, 
                    weatherData = null, 
                    errorMessage = "LOCATION_FAILED",
                    errorType = WeatherErrorType.LOCATION
                )
            }
        }
    }

    fun selectPlace(place: Place) {
        // A newer selection cancels the load still running, so an older fetch can't finish last.
        selectJob?.cancel()
        selectJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true, place = place, searchResults = emptyList(), isSearching = false, errorMessage = null, errorType = null
            )
            
            // This is a child of selectJob, so cancelling the selection also cancels the probe.
            // The probe runs alongside the weather fetch and does not affect isLoading.
            launch {
                val prefs = preferencesRepository.userPreferencesFlow.first()
                val bestTileUrl = probeNetworkTile(prefs.customMapTileUrl)
                _uiState.value = _uiState.value.copy(activeTileUrl = bestTileUrl)
            }

            // runCatching also catches CancellationException; it is rethrown, so a cancelled load
            // leaves the state to the selection that replaced it.
            runCatching {
                // On success, the loading flag and any error from an earlier attempt are cleared
                // together.
                val data = weatherRepository.fetchWeather(place)
                _uiState.value = _uiState.value.copy(isLoading = false, weatherData = data, errorMessage = null, errorType = null)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                _uiState.value = _uiState.value.copy(
                    isLoading = false, 
                    weatherData = null, 
                    errorMessage = error.localizedMessage ?: "Network connection failed", 
                    errorType = WeatherErrorType.FETCH
                )
            }
        }
    }

    fun searchCity(query: String, language: String) {
        searchJob?.cancel()
        // The length is checked after trimming, so " a " counts as length 1 and clears the
        // results. The earlier cancel keeps a pending search from overwriting this empty list.
        if (query.trim().length < 2) {
            _uiState.value = _uiState.value.copy(searchResults = emptyList(), isSearching = false)
            return
        }
        searchJob = viewModelScope.launch {
            // This 300 ms debounce lets a new keystroke cancel the job before any request is sent.
            // The untrimmed query is the one passed to the repository.
            delay(300)
            _uiState.value = _uiState.value.copy(isSearching = true)
            val results = weatherRepository.searchCity(query, language)
            _uiState.value = _uiState.value.copy(searchResults = results, isSearching = false)
        }
    }

    /**
     * Only the stored preference changes here. The state's unit follows through the
     * observePreferences collector. Any unit other than CELSIUS becomes CELSIUS.
     */
    fun toggleTemperatureUnit() {
        viewModelScope.launch {
            val currentPrefs = preferencesRepository.userPreferencesFlow.first()
            val nextUnit = if (currentPrefs.temperatureUnit == TemperatureUnit.CELSIUS) {
                TemperatureUnit.FAHRENHEIT
            } else {
                TemperatureUnit.CELSIUS
            }
            preferencesRepository.setTemperatureUnit(nextUnit)
        }
    }
}
