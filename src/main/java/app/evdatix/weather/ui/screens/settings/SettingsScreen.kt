/*
 * Builds the settings tab from card items and shows the colour, language and About dialogs while
 * their flags are up. Preferences are collected from the view model's state flow, and cards and
 * dialogs write changes back through view model setters. The screen itself holds only UI state:
 * the dialog flags, whether endpoint inputs are shown, and nine draft strings for the endpoint
 * fields. The drafts are passed to syncEndpointDrafts again whenever preferences change or the
 * endpoint inputs are toggled.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.evdatix.weather.data.local.PaletteSeed
import app.evdatix.weather.ui.locale.localized
import app.evdatix.weather.ui.theme.AppShapes
import app.evdatix.weather.ui.viewmodel.SettingsViewModel

/**
 * The settings tab: appearance, language, service endpoints and About cards, plus the dialogs they
 * open. Every change goes to [viewModel]; what is shown comes back through its preferences.
 */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, modifier: Modifier = Modifier) {
    // collectAsState recomposes the screen on each new preferences value.
    val preferences by viewModel.preferences.collectAsState()
    val context = LocalContext.current
    // Rebuilt when the context or the language preference changes, so the dialogs switch language
    // at once.
    val localizedContext = remember(context, preferences.language) { context.localized(preferences.language) }
    val isColorPickerDialogVisible = remember { mutableStateOf(false) }
    val isLanguageDialogOpen = remember { mutableStateOf(false) }
    val isAboutDialogOpen = remember { mutableStateOf(false) }
    val showEndpointInputs = remember { mutableStateOf(false) }
    // Nine drafts: URL, user agent and key for weather, then for geocoding, then for map tiles.
    val drafts = remember { List(9) { mutableStateOf("") } }
    val (draftWeatherUrl, draftWeatherUa, draftWeatherKey, draftGeocodingUrl, draftGeocodingUa) = drafts
    // List destructuring offers only component1 to component5, so the last four drafts come from
    // drop(5).
    val (draftGeocodingKey, draftMapUrl, draftMapUa, draftMapKey) = drafts.drop(5)
    // Reruns after any preference change and whenever the endpoint inputs are shown or hidden.
    LaunchedEffect(preferences, showEndpointInputs.value) {
        syncEndpointDrafts(
            preferences, showEndpointInputs, draftWeatherUrl, draftWeatherUa, draftWeatherKey,
            draftGeocodingUrl, draftGeocodingUa, draftGeocodingKey, draftMapUrl, draftMapUa, draftMapKey,
        )
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SettingsColorCardItem(
                preferences = preferences,
                context = context,
                onDarkModeChanged = viewModel::setDarkMode,
                onPaletteStyleChanged = viewModel::setPaletteStyle,
                onPaletteSeedChanged = viewModel::setPaletteSeed,
                isColorPickerDialogVisible = isColorPickerDialogVisible,
                onPureBlackChanged = viewModel::setPureBlack,
            )
        }
        item { SettingsLanguageCardItem(isLanguageDialogOpen = isLanguageDialogOpen, preferences = preferences) }
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.card,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
            ) {
                SettingsScreenColumnContent(
                    showEndpointInputs, draftWeatherUrl, draftWeatherUa, draftWeatherKey,
                    draftGeocodingUrl, draftGeocodingUa, draftGeocodingKey, draftMapUrl, draftMapUa, draftMapKey,
                    onResetEndpoints = viewModel::resetApiEndpoints,
                    onWeatherApiUrlChanged = viewModel::setWeatherApiUrl,
                    onWeatherUserAgentChanged = viewModel::setWeatherUserAgent,
                    onWeatherApiKeyChanged = viewModel::setWeatherApiKey,
                    onGeocodingUrlChanged = viewModel::setCustomGeocodingUrl,
                    onGeocodingUserAgentChanged = viewModel::setGeocodingUserAgent,
                    onGeocodingApiKeyChanged = viewModel::setGeocodingApiKey,
                    onMapTileUrlChanged = viewModel::setCustomMapTileUrl,
                    onMapTileUserAgentChanged = viewModel::setMapTileUserAgent,
                    onMapTileApiKeyChanged = viewModel::setMapTileApiKey,
                )
            }
        }
        item { AboutCardItem(isAboutDialogOpen) }
    }

    // The dialogs sit outside the LazyColumn and are composed only while their flag is true, so
    // their remembered state is dropped when they close.
    if (isColorPickerDialogVisible.value) {
        // The hex is saved first, then the seed switches to CUSTOM.
        CustomColorDialog(preferences.customColorHex, isColorPickerDialogVisible, localizedContext) { hex ->
            viewModel.setCustomColorHex(hex)
            viewModel.setPaletteSeed(PaletteSeed.CUSTOM)
        }
    }
    if (isLanguageDialogOpen.value) {
        LanguageDialog(preferences.language, isLanguageDialogOpen, localizedContext, viewModel::setLanguage)
    }
    if (isAboutDialogOpen.value) {
        AboutDialog(isAboutDialogOpen, localizedContext)
    }
}
