/*
 * Home-list row that draws HeroWeatherCard from three inputs: the place held in the UI state, the
 * given weather data, and the temperature unit from the UI state.
 */
package app.evdatix.weather.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.evdatix.weather.domain.model.WeatherData
import app.evdatix.weather.ui.viewmodel.WeatherUiState

@Composable
internal fun LazyItemScope.HeroWeatherItem(

    uiState: WeatherUiState,

    weather: WeatherData
) {
    HeroWeatherCard(uiState.place, weather, uiState.temperatureUnit)
}
