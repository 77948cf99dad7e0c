/*
 * Renders an editable form for three service endpoints (weather, geocoding and map tiles), each
 * with a URL, an optional user agent and an optional API key. Every field edits a caller-owned
 * MutableState draft directly, so typing changes nothing outside this form until Save is pressed.
 * Save forwards all nine drafts through their change callbacks and then clears showEndpointInputs.
 * Reset calls onResetEndpoints and clears the same flag. A preset row under each URL field can
 * overwrite that URL draft in one step.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.evdatix.weather.R
import app.evdatix.weather.core.DefaultEndpoints
import app.evdatix.weather.ui.motion.bounceClickable
import app.evdatix.weather.ui.theme.AppShapes

/**
 * Holds no state of its own. The nine drafts and showEndpointInputs belong to the caller, so their
 * values outlive recompositions of this content, and the caller decides their starting values.
 * Each draft is paired with exactly one change callback, and only the Save button calls those
 * callbacks.
 */
internal class SettingsEndpointsContent(
    private val draftWeatherUrl: MutableState<String>,
    private val draftWeatherUa: MutableState<String>,
    private val draftWeatherKey: MutableState<String>,
    private val draftGeocodingUrl: MutableState<String>,
    private val draftGeocodingUa: MutableState<String>,
    private val draftGeocodingKey: MutableState<String>,
    private val draftMapUrl: MutableState<String>,
    private val draftMapUa: MutableState<String>,
    private val draftMapKey: MutableState<String>,
    private val onResetEndpoints: () -> Unit,
    private val onWeatherApiUrlChanged: (String) -> Unit,
    private val onWeatherUserAgentChanged: (String) -> Unit,
    private val onWeatherApiKeyChanged: (String) -> Unit,
    private val onGeocodingUrlChanged: (String) -> Unit,
    private val onGeocodingUserAgentChanged: (String) -> Unit,
    private val onGeocodingApiKeyChanged: (String) -> Unit,
    private val onMapTileUrlChanged: (String) -> Unit,
    private val onMapTileUserAgentChanged: (String) -> Unit,
    private val onMapTileApiKeyChanged: (String) -> Unit,
    private val showEndpointInputs: MutableState<Boolean>,
) {
    /**
     * Rebuilds the preset lists and the whole form on each composition. It reads the draft values,
     * so an edit or a preset pick recomposes the matching field.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Pairs a localized label with a fixed URL. stringResource needs composition, which is why
        // the lists are built inside this composable rather than held in a field.
        val weatherPresets = listOf(
            stringResource(R.string.preset_flame_default) to "https://weather-api.example/",
            stringResource(R.string.preset_met_norway) to "https://api.met.no/weatherapi/locationforecast/2.0/compact",
        )
        val geocodingPresets = listOf(
            stringResource(R.string.preset_open_meteo) to DefaultEndpoints.GEOCODING_OPEN_METEO,
            stringResource(R.string.preset_nominatim) to DefaultEndpoints.GEOCODING_NOMINATIM,
            stringResource(R.string.preset_photon) to DefaultEndpoints.GEOCODING_PHOTON,
        )
        // Tile entries are URL templates with {x}, {y} and {z} placeholders. Most are inline
        // strings and one comes from DefaultEndpoints. Nothing here substitutes the placeholders,
        // so the template goes into the draft exactly as written.
        val mapTilePresets = listOf(
            stringResource(R.string.preset_google_sat) to "https://mt1.google.com/vt/lyrs=y&x={x}&y={y}&z={z}",
            stringResource(R.string.preset_osm) to DefaultEndpoints.TILE_OSM,
            stringResource(R.string.preset_gaode_sat) to "https://webst01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=6&x={x}&y={y}&z={z}",
            stringResource(R.string.preset_cartodb) to "https://basemaps.cartocdn.com/light_all/{z}/{x}/{y}.png",
        )

        // Lays out three sections with the same shape, followed by an action row, spaced 20 dp
        // apart. Items within a section are 8 dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
            // ── Weather ──────────────────────────────────────────────────────────
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.endpoint_weather_title),
                    color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // URL fields omit singleLine, so a long address can wrap over several lines,
                // unlike the pill-shaped user agent and key fields below.
                OutlinedTextField(value = draftWeatherUrl.value, onValueChange = { draftWeatherUrl.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.endpoint_weather_api_url)) })
                // Any string PresetRow passes to this lambda replaces the URL draft and discards
                // what was typed. The user agent and key drafts are not touched by it.
                PresetRow(weatherPresets, { draftWeatherUrl.value = it })
                OutlinedTextField(value = draftWeatherUa.value, onValueChange = { draftWeatherUa.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.endpoint_user_agent_optional)) }, singleLine = true, shape = AppShapes.pill)
                OutlinedTextField(value = draftWeatherKey.value, onValueChange = { draftWeatherKey.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.endpoint_api_key_optional)) }, singleLine = true, shape = AppShapes.pill)
            }

            // ── Geocoding ─────────────────────────────────────────────────────────
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.endpoint_geocoding_title),
                    color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(value = draftGeocodingUrl.value, onValueChange = { draftGeocodingUrl.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.endpoint_geocoding_url)) })
                PresetRow(geocodingPresets, { draftGeocodingUrl.value = it })
                OutlinedTextField(value = draftGeocodingUa.value, onValueChange = { draftGeocodingUa.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.endpoint_user_agent_optional)) }, singleLine = true, shape = AppShapes.pill)
                OutlinedTextField(value = draftGeocodingKey.value, onValueChange = { draftGeocodingKey.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.endpoint_api_key_optional)) }, singleLine = true, shape = AppShapes.pill)
            }

            // ── Map tiles ─────────────────────────────────────────────────────────
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.endpoint_map_tile_title),
                    color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(value = draftMapUrl.value, onValueChange = { draftMapUrl.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.endpoint_map_tile_url)) })
                PresetRow(mapTilePresets, { draftMapUrl.value = it })
                OutlinedTextField(value = draftMapUa.value, onValueChange = { draftMapUa.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.endpoint_user_agent_optional)) }, singleLine = true, shape = AppShapes.pill)
                OutlinedTextField(value = draftMapKey.value, onValueChange = { draftMapKey.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.endpoint_api_key_optional)) }, singleLine = true, shape = AppShapes.pill)
            }

            // ── Actions ───────────────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reset only invokes onResetEndpoints and hides the inputs. The draft states are
                // not written here, so whatever that callback does decides what the fields show
                // when they are next opened.
                Text(
                    text = stringResource(R.string.endpoint_reset),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable { onResetEndpoints(); showEndpointInputs.value = false },
                )
                // A pill-shaped box in the primary colour acts as the Save button. Its click
                // handler is attached before the padding, so the padded area is also part of the
                // clickable region.
                Box(
                    modifier = Modifier
                        .clip(AppShapes.pill)
                        .background(MaterialTheme.colorScheme.primary)
                        .bounceClickable {
                            // Commits in a fixed order: weather, then geocoding, then map tiles,
                            // each as URL, user agent and then key. Every value is sent as typed,
                            // including empty strings, with no trimming or validation at this
                            // point.
                            onWeatherApiUrlChanged(draftWeatherUrl.value)
                            onWeatherUserAgentChanged(draftWeatherUa.value)
                            onWeatherApiKeyChanged(draftWeatherKey.value)
                            onGeocodingUrlChanged(draftGeocodingUrl.value)
                            onGeocodingUserAgentChanged(draftGeocodingUa.value)
                            onGeocodingApiKeyChanged(draftGeocodingKey.value)
                            onMapTileUrlChanged(draftMapUrl.value)
                            onMapTileUserAgentChanged(draftMapUa.value)
                            onMapTileApiKeyChanged(draftMapKey.value)
                            // Hiding the inputs comes after all nine callbacks, so the form closes
                            // only once every draft has been handed over.
                            showEndpointInputs.value = false
                        }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                ) {
                    // Uses onPrimary text on the primary background so the label stays readable on
                    // the filled pill.
                    Text(
                        text = stringResource(R.string.btn_save_apply),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
