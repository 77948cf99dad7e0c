/*
 * Copies the nine saved endpoint settings (URL, user agent and key for weather, geocoding and map
 * tiles) into their draft states. While the panel flag is true, nothing is written, so text the
 * user is still editing is not replaced by this call.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.runtime.MutableState
import app.evdatix.weather.data.local.UserPreferences

/**
 * Refreshes draft text fields from persisted preferences when the endpoint panel is collapsed.
 */
internal fun syncEndpointDrafts(
    preferences: UserPreferences,
    showEndpointInputs: MutableState<Boolean>,
    draftWeatherUrl: MutableState<String>,
    draftWeatherUa: MutableState<String>,
    draftWeatherKey: MutableState<String>,
    draftGeocodingUrl: MutableState<String>,
    draftGeocodingUa: MutableState<String>,
    draftGeocodingKey: MutableState<String>,
    draftMapUrl: MutableState<String>,
    draftMapUa: MutableState<String>,
    draftMapKey: MutableState<String>,
) {
    // If the flag is true, the function returns at once and every draft keeps its current value.
    if (!showEndpointInputs.value) {
        // Each draft must take the preference for the same service and role. A crossed pair would
        // show one service's value in another field.
        draftWeatherUrl.value = preferences.weatherApiUrl
        draftWeatherUa.value = preferences.weatherUserAgent
        draftWeatherKey.value = preferences.weatherApiKey
        draftGeocodingUrl.value = preferences.customGeocodingUrl
        draftGeocodingUa.value = preferences.geocodingUserAgent
        draftGeocodingKey.value = preferences.geocodingApiKey
        draftMapUrl.value = preferences.customMapTileUrl
        draftMapUa.value = preferences.mapTileUserAgent
        draftMapKey.value = preferences.mapTileApiKey
    }
}
