/*
 * Composes the Weather tab from WeatherViewModel's UI state and the stored preferences, inside a
 * Box whose children stack in order. The off-screen share card comes first, then the condition's
 * atmosphere canvas, then the scrolling content, then the full map overlay on top. It also owns
 * the state that exportCard drives. That state is the capture layer, the mosaic image, the
 * exporting flag and the capture tick. The share card is composed only after the tick becomes
 * positive, and re-recording into the layer follows each later increment.
 */
package app.evdatix.weather.ui.screens.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import app.evdatix.weather.R
import app.evdatix.weather.data.local.UserPreferences
import app.evdatix.weather.ui.components.AtmosphericWeatherCanvas
import app.evdatix.weather.ui.export.ShareCard
import app.evdatix.weather.ui.locale.apiLanguageCode
import app.evdatix.weather.ui.theme.WeatherTheme
import app.evdatix.weather.ui.viewmodel.WeatherViewModel

/**
 * The Weather tab: the control bar, search results, then either the weather (hero, clocks,
 * hourly, daily, map preview) over the animated atmosphere of the current condition, a loading
 * state or the empty state. The full map opens over it; the share card is composed off screen
 * into the capture layer once an export has started.
 */
@Composable
fun HomeScreen(viewModel: WeatherViewModel, modifier: Modifier = Modifier) {
    // Preferences start as a default UserPreferences until the repository flow emits its first
    // value.
    val uiState by viewModel.uiState.collectAsState()
    val prefs by viewModel.preferencesRepository.userPreferencesFlow.collectAsState(initial = UserPreferences())
    val colors = WeatherTheme.colors
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The capture layer, mosaic, exporting flag and tick are remembered here and handed to
    // exportCard through HomeScreenItemContent. The tick starts at 0, so no share card is composed
    // before the first export.
    val captureLayer = rememberGraphicsLayer()
    val searchQuery = remember { mutableStateOf("") }
    val isExporting = remember { mutableStateOf(false) }
    val cardMosaic = remember { mutableStateOf<ImageBitmap?>(null) }
    val captureTick = remember { mutableIntStateOf(0) }
    val isMapExpanded = remember { mutableStateOf(false) }
    // The layout is wide from 600 dp: an 800 dp tablet gets the wide layout and a 411 dp phone the
    // compact one.
    val isWideScreen = LocalConfiguration.current.screenWidthDp >= 600
    val weather = uiState.weatherData

    Box(modifier.fillMaxSize().background(colors.bgBase)) {
        // The share card exists only after an export has bumped the tick. Without place or weather
        // the snapshot is null and nothing is composed.
        if (captureTick.intValue > 0) {
            buildCardSnapshot(context, uiState)?.let { snapshot ->
                // Recorded into the layer only, never drawn on screen nor exposed to semantics.
                Box(
                    Modifier.wrapContentSize(Alignment.TopStart, unbounded = true)
                        .clearAndSetSemantics {}
                        .drawWithContent {
                            // Reading the tick inside the draw block makes the block run again
                            // whenever the tick changes. Each export then re-records the layer
                            // even when the snapshot is unchanged.
                            captureTick.intValue
                            // The content is recorded into the layer instead of onto the screen.
                            // exportCard waits until this recording gives the layer a non-zero
                            // size.
                            captureLayer.record { this@drawWithContent.drawContent() }
                        },
                ) { ShareCard(snapshot, cardMosaic.value) }
            }
        }
        // The atmosphere is composed before the list, so it is drawn behind all the cards.
        weather?.let { AtmosphericWeatherCanvas(it.current.condition, modifier = Modifier.fillMaxSize()) }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                // The search callback attaches the language code from preferences to every query.
                HomeScreenItemContent(
                    colors, { viewModel.searchCity(it, prefs.language.apiLanguageCode()) }, isWideScreen, uiState,
                    coroutineScope, context, prefs.customMapTileUrl, captureLayer, viewModel::loadInitialLocation,
                    viewModel::toggleTemperatureUnit, searchQuery, isExporting, cardMosaic, captureTick,
                )
            }
            // The results item exists only while results are present.
            if (uiState.searchResults.isNotEmpty()) {
                item { SearchResultItem(colors, uiState, viewModel::selectPlace, searchQuery) }
            }
            when {
                // Weather takes priority over loading. A refresh with weather already shown keeps
                // the cards instead of showing the spinner.
                weather != null -> {
                    item { HeroWeatherItem(uiState, weather) }
                    item { ClockStripItem(uiState) }
                    item { HourlyForecastItem(weather, uiState) }
                    item { DailyForecastItem(weather, uiState) }
                    item { MapPreviewItem(uiState, prefs.customMapTileUrl, isMapExpanded) }
                }
                uiState.isLoading -> item {
                    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                        // With no place yet, the status reads locating. Otherwise the place is
                        // known and the weather is loading.
                        Text(
                            stringResource(if (uiState.place == null) R.string.status_locating else R.string.status_loading),
                            color = colors.textSecondary, modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                }
                else -> item { EmptyStateItem(uiState, viewModel::loadInitialLocation) }
            }
        }
        // Composed last in the Box, so the map covers everything else. It fades in and out with
        // isMapExpanded.
        AnimatedVisibility(isMapExpanded.value, enter = fadeIn(), exit = fadeOut()) {
            HomeScreenMapOverlay(uiState, prefs.customMapTileUrl, isMapExpanded)(this)
        }
    }
}
