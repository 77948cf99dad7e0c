/*
 * Lays out the endpoints section of the settings screen: a header row with a title and a clickable
 * expand or collapse label, a fallback notice, and an animated panel with the endpoint inputs. The
 * one shared piece of state is showEndpointInputs. The label flips it, AnimatedVisibility and the
 * label text read it, and it is also passed down into SettingsEndpointsContent. The draft states
 * and change callbacks are not read here. They are forwarded unchanged to
 * SettingsEndpointsContent, whose Content() runs with that object as receiver.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdatix.weather.R
import app.evdatix.weather.ui.motion.AppMotion

/**
 * This composable reads showEndpointInputs.value in the label and in AnimatedVisibility, so it
 * recomposes each time the flag changes.
 */
@Composable
internal fun SettingsScreenColumnContent(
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
    // The 14.dp spacing goes between the header row, the notice and the panel. The panel takes no
    // space while it is hidden.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // SpaceBetween puts the title at the start of the full-width row and the toggle label at
        // the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.settings_endpoints),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The label follows the flag. It shows the collapse text while the panel is open and
            // the expand text while it is closed.
            Text(
                text = stringResource(
                    if (showEndpointInputs.value) {
                        R.string.settings_endpoints_collapse
                    } else {
                        R.string.settings_endpoints_expand
                    },
                ),
                // Toggles visibility of the endpoint input fields
                modifier = Modifier.clickable {
                    // Each tap negates the current value, so taps alternate between open and
                    // closed. Writing the state recomposes the screen, which swaps the label text
                    // and starts the enter or exit animation.
                    showEndpointInputs.value = !showEndpointInputs.value
                },
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // This notice is outside AnimatedVisibility, so it stays visible whether the panel is open
        // or closed.
        Text(
            text = stringResource(R.string.endpoint_fallback_notice),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
        // Both directions pair a vertical size change timed by AppMotion.cubicSpec() with a fade.
        // Once the exit ends, the content leaves composition. The drafts are held in states passed
        // in from outside, so their values are not tied to this panel's lifetime.
        AnimatedVisibility(
            visible = showEndpointInputs.value,
            enter = expandVertically(AppMotion.cubicSpec()) + fadeIn(),
            exit = shrinkVertically(AppMotion.cubicSpec()) + fadeOut(),
        ) {
            // The arguments are passed by position, so this order must match the
            // SettingsEndpointsContent parameter list exactly. Swapping two String states or two
            // callbacks still compiles but wires the wrong field. showEndpointInputs is passed
            // too, so the inner content can change the panel state.
            with(SettingsEndpointsContent(
                draftWeatherUrl,
                draftWeatherUa,
                draftWeatherKey,
                draftGeocodingUrl,
                draftGeocodingUa,
                draftGeocodingKey,
                draftMapUrl,
                draftMapUa,
                draftMapKey,
                onResetEndpoints,
                onWeatherApiUrlChanged,
                onWeatherUserAgentChanged,
                onWeatherApiKeyChanged,
                onGeocodingUrlChanged,
                onGeocodingUserAgentChanged,
                onGeocodingApiKeyChanged,
                onMapTileUrlChanged,
                onMapTileUserAgentChanged,
                onMapTileApiKeyChanged,
                showEndpointInputs,
            )) { Content() }
        }
    }
}
