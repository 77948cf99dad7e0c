/*
 * Home-list row that shows EmptyStateCard for the UI state's current error type and passes the
 * locate callback through unchanged, so the caller handles the tap.
 */
package app.evdatix.weather.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.evdatix.weather.ui.viewmodel.WeatherUiState

@Composable
internal fun LazyItemScope.EmptyStateItem(

    uiState: WeatherUiState,

    onLocateClicked: () -> Unit
) {
    EmptyStateCard(uiState.errorType, onLocateClicked = onLocateClicked)
}
