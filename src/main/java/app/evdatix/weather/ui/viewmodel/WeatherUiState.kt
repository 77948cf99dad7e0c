/*
 * Holds one immutable snapshot of the weather screen's state; the defaults describe an idle screen
 * with no place, data or results, Celsius units and empty time texts.
 */
package app.evdatix.weather.ui.viewmodel

import app.evdatix.weather.core.DefaultEndpoints
import app.evdatix.weather.data.local.TemperatureUnit
import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.domain.model.WeatherData

/**
 * As a data class it offers copy() to change single fields, and equality compares every field; a
 * null errorMessage and errorType mean no error.
 */
data class WeatherUiState(
    val isLoading: Boolean = false,
    val place: Place? = null,
    val weatherData: WeatherData? = null,
    val activeTileUrl: String = DefaultEndpoints.TILE_GAODE,
    val temperatureUnit: TemperatureUnit = TemperatureUnit.CELSIUS,
    val searchResults: List<Place> = emptyList(),
    val isSearching: Boolean = false,
    val deviceTimeText: String = "",
    val localTimeText: String = "",
    val errorMessage: String? = null,
    val errorType: WeatherErrorType? = null
)
