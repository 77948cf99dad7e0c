/*
 * Home-list row that shows MapPreviewCard for the current place. It passes both the optional
 * custom tile URL and the UI state's active tile URL, which is given as the fallback.
 */
package app.evdatix.weather.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.evdatix.weather.ui.viewmodel.WeatherUiState

@Composable
internal fun LazyItemScope.MapPreviewItem(

    uiState: WeatherUiState,

    customMapTileUrl: String?,

    isMapExpandedState: MutableState<Boolean>
) {
    // A tap only sets the shared expanded flag to true, and nothing here sets it back, so whoever
    // owns isMapExpandedState must reset it to collapse the map.
    MapPreviewCard(
        place = uiState.place,
        customTileUrl = customMapTileUrl,
        fallbackTileUrl = uiState.activeTileUrl,
        onMapClick = { isMapExpandedState.value = true }
    )
}
