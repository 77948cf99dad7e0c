/*
 * Renders a collapsible card for editing nine endpoint settings: a URL, a user agent and an API
 * key for each of weather, geocoding and map tiles. The fields show local copies of the
 * preferences, and every keystroke updates its copy and then calls the matching change callback,
 * so the stored value follows the field. The open or closed flag is a MutableState owned by the
 * caller. The header toggles it, the reset button clears it, and both the field list and the
 * reload effect read it. Resetting calls the caller's reset callback before closing, which lets
 * the reload effect pick up the new preferences.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evdatix.weather.R
import app.evdatix.weather.core.DefaultEndpoints
import app.evdatix.weather.data.local.UserPreferences
import app.evdatix.weather.ui.theme.AppShapes

/**
 * The LazyItemScope receiver limits calls to the content of a lazy list item; the card fills the
 * item's width.
 */
@Composable
internal fun LazyItemScope.SettingsEndpointsItem(
    preferences: UserPreferences,
    showEndpointInputs: MutableState<Boolean>,
    onResetEndpoints: () -> Unit,
    onWeatherApiUrlChanged: (String) -> Unit,
    onWeatherUserAgentChanged: (String) -> Unit,
    onWeatherApiKeyChanged: (String) -> Unit,
    onGeocodingUrlChanged: (String) -> Unit,
    onGeocodingUserAgentChanged: (String) -> Unit,
    onGeocodingApiKeyChanged: (String) -> Unit,
    onMapTileUrlChanged: (String) -> Unit,
    onMapTileUserAgentChanged: (String) -> Unit,
    onMapTileApiKeyChanged: (String) -> Unit,
) {
    // Local copies keep typing responsive: the field shows the new text at once, without waiting
    // for the preferences to come back. `remember` has no key, so these are only set on first
    // composition; the effect below keeps them in step while the section is closed.
    val weatherApiUrl = remember { mutableStateOf(preferences.weatherApiUrl) }
    val weatherUserAgent = remember { mutableStateOf(preferences.weatherUserAgent) }
    val weatherApiKey = remember { mutableStateOf(preferences.weatherApiKey) }
    // The geocoding and map tile URL copies come from customGeocodingUrl and customMapTileUrl,
    // unlike the weather URL copy, which reads weatherApiUrl.
    val geocodingUrl = remember { mutableStateOf(preferences.customGeocodingUrl) }
    val geocodingUserAgent = remember { mutableStateOf(preferences.geocodingUserAgent) }
    val geocodingApiKey = remember { mutableStateOf(preferences.geocodingApiKey) }
    val mapTileUrl = remember { mutableStateOf(preferences.customMapTileUrl) }
    val mapTileUserAgent = remember { mutableStateOf(preferences.mapTileUserAgent) }
    val mapTileApiKey = remember { mutableStateOf(preferences.mapTileApiKey) }
    // Reload the field values from the preferences only while the section is closed: while it is
    // open, a save still on its way back would write older text over what was typed since.
    LaunchedEffect(preferences, showEndpointInputs.value) {
        // On the false-to-true change the effect still restarts, but it returns here at once and
        // leaves the fields with whatever they already held.
        if (showEndpointInputs.value) return@LaunchedEffect
        weatherApiUrl.value = preferences.weatherApiUrl
        weatherUserAgent.value = preferences.weatherUserAgent
        weatherApiKey.value = preferences.weatherApiKey
        geocodingUrl.value = preferences.customGeocodingUrl
        geocodingUserAgent.value = preferences.geocodingUserAgent
        geocodingApiKey.value = preferences.geocodingApiKey
        mapTileUrl.value = preferences.customMapTileUrl
        mapTileUserAgent.value = preferences.mapTileUserAgent
        mapTileApiKey.value = preferences.mapTileApiKey
    }
    // The card takes the surfaceContainer color from the current theme and the shared card shape.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // Header first, then the fields; while closed, the column holds only the header.
        Column {
            // The whole header row toggles the section. The reset button sits inside this row, but
            // its own click is handled by the button, so the row does not also toggle the section;
            // reset closes it, so the fields reload the defaults.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { showEndpointInputs.value = !showEndpointInputs.value }.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Left group: the science icon and the badge label, 10 dp apart.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.Science,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        text = stringResource(R.string.settings_advanced_alpha_badge),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // Right group: the reset button and the arrow, both inside the clickable header
                // row.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The reset callback runs before the flag is cleared. Clearing the flag
                    // restarts the reload effect at once with the current preferences. If the
                    // reset values come back later as a new preferences value, that is also a key
                    // change, and because the section is now closed the effect copies them into
                    // the fields.
                    TextButton(onClick = { onResetEndpoints(); showEndpointInputs.value = false }) {
                        Text(stringResource(R.string.settings_advanced_reset_defaults))
                    }
                    // The arrow points up while the section is open and down while it is closed,
                    // matching the flag the header row toggles.
                    Icon(
                        imageVector = if (showEndpointInputs.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Leaving this block removes the fields from composition, but the nine copies were
            // remembered outside it, so they persist across closing and reopening.
            if (showEndpointInputs.value) {
                // Each field writes its local copy before calling its callback, so the new text
                // shows at once even if the stored value lags behind; all nine fields follow this
                // pattern.
                OutlinedTextField(value = weatherApiUrl.value, onValueChange = { weatherApiUrl.value = it; onWeatherApiUrlChanged(it) }, label = { Text(stringResource(R.string.action_api_url)) }, placeholder = { Text(DefaultEndpoints.WEATHER_API) }, singleLine = true, shape = AppShapes.input, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = weatherUserAgent.value, onValueChange = { weatherUserAgent.value = it; onWeatherUserAgentChanged(it) }, label = { Text(stringResource(R.string.action_user_agent)) }, placeholder = { Text("Weather/1.0 (Android)") }, singleLine = true, shape = AppShapes.input, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = weatherApiKey.value, onValueChange = { weatherApiKey.value = it; onWeatherApiKeyChanged(it) }, label = { Text("Weather API Key (optional)") }, placeholder = { Text("If your endpoint uses API key auth") }, singleLine = true, shape = AppShapes.input, modifier = Modifier.fillMaxWidth())
                // The geocoding group starts here; its URL field uses the same label resource as
                // the weather URL field, and only the placeholder tells them apart.
                OutlinedTextField(value = geocodingUrl.value, onValueChange = { geocodingUrl.value = it; onGeocodingUrlChanged(it) }, label = { Text(stringResource(R.string.action_api_url)) }, placeholder = { Text(DefaultEndpoints.GEOCODING_NOMINATIM) }, singleLine = true, shape = AppShapes.input, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = geocodingUserAgent.value, onValueChange = { geocodingUserAgent.value = it; onGeocodingUserAgentChanged(it) }, label = { Text(stringResource(R.string.action_user_agent)) }, placeholder = { Text(DefaultEndpoints.USER_AGENT) }, singleLine = true, shape = AppShapes.input, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = geocodingApiKey.value, onValueChange = { geocodingApiKey.value = it; onGeocodingApiKeyChanged(it) }, label = { Text("Geocoding API Key (optional)") }, placeholder = { Text("If your geocoding API requires auth") }, singleLine = true, shape = AppShapes.input, modifier = Modifier.fillMaxWidth())
                // The map tile group starts here; its URL placeholder shows z, x and y path
                // segments in the tile address.
                OutlinedTextField(value = mapTileUrl.value, onValueChange = { mapTileUrl.value = it; onMapTileUrlChanged(it) }, label = { Text(stringResource(R.string.action_api_url)) }, placeholder = { Text("https://server/z/x/y.png") }, singleLine = true, shape = AppShapes.input, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = mapTileUserAgent.value, onValueChange = { mapTileUserAgent.value = it; onMapTileUserAgentChanged(it) }, label = { Text(stringResource(R.string.action_user_agent)) }, placeholder = { Text("Weather/1.0 (MapTiles)") }, singleLine = true, shape = AppShapes.input, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = mapTileApiKey.value, onValueChange = { mapTileApiKey.value = it; onMapTileApiKeyChanged(it) }, label = { Text("Map Tile API Key (optional)") }, placeholder = { Text("Token for tile provider") }, singleLine = true, shape = AppShapes.input, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
