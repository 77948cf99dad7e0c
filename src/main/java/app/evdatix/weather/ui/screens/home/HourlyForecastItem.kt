/*
 * Home-list row that passes the hourly forecast from the weather data and the temperature unit
 * from the UI state to HourlyForecastSection.
 */
package app.evdatix.weather.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.evdatix.weather.domain.model.WeatherData
import app.evdatix.weather.ui.viewmodel.WeatherUiState

@Composable
internal fun LazyItemScope.HourlyForecastItem(

    weather: WeatherData,

    uiState: WeatherUiState
) {
    HourlyForecastSection(weather.hourly, uiState.temperatureUnit)
}
