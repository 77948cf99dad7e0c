/*
 * Renders the home list's clock strip row by passing the device time text and local time text from
 * the UI state to CompactClockStrip.
 */
package app.evdatix.weather.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.evdatix.weather.ui.viewmodel.WeatherUiState

@Composable
internal fun LazyItemScope.ClockStripItem(

    uiState: WeatherUiState
) {
    CompactClockStrip(
        deviceTimeText = uiState.deviceTimeText,
        localTimeText = uiState.localTimeText
    )
}
