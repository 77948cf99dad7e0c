/*
 * Shows the expanded map for the current place and tile URLs, and collapses it by writing false
 * into the shared expansion flag.
 */
package app.evdatix.weather.ui.screens.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.evdatix.weather.ui.viewmodel.WeatherUiState

internal class HomeScreenMapOverlay(
    private val uiState: WeatherUiState,
    private val customMapTileUrl: String,
    private val isMapExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
    ) {
        // Place and active tile URL are read from uiState each time the overlay composes.
        ExpandedMapOverlay(
            place = uiState.place,
            customMapTileUrl = customMapTileUrl,
            activeTileUrl = uiState.activeTileUrl,
            onCollapseRequested = {
                isMapExpanded.value = false
            },
        )
    }
}
