/*
 * Builds the repositories and ViewModels, asks for location and shows three tabs themed and worded
 * from the stored preferences. One lazily built preferences repository is shared by all three
 * ViewModel factories, and the location tracker is shared by the weather ViewModel and the
 * permission check. A granted permission triggers the weather ViewModel's first location load. The
 * content collects the preferences from SettingsViewModel, derives the dark flag and a context
 * localized to the chosen language, provides that context to everything below, and wraps MainTabs
 * in WeatherTheme. MainTabs switches between the screens by a saved tab index.
 */
package app.evdatix.weather

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.evdatix.weather.data.ai.AiRepository
import app.evdatix.weather.data.local.DarkModePreference
import app.evdatix.weather.data.local.UserPreferences
import app.evdatix.weather.data.local.UserPreferencesRepository
import app.evdatix.weather.data.repository.WeatherRepository
import app.evdatix.weather.domain.location.LocationTracker
import app.evdatix.weather.ui.locale.aiReplyLanguageName
import app.evdatix.weather.ui.locale.localized
import app.evdatix.weather.ui.screens.ai.AiScreen
import app.evdatix.weather.ui.screens.home.HomeScreen
import app.evdatix.weather.ui.screens.settings.SettingsScreen
import app.evdatix.weather.ui.theme.WeatherTheme
import app.evdatix.weather.ui.viewmodel.AiViewModel
import app.evdatix.weather.ui.viewmodel.SettingsViewModel
import app.evdatix.weather.ui.viewmodel.WeatherViewModel

/**
 * The launcher activity: builds the repositories and ViewModels, asks for location, and shows the
 * Weather, AI and Settings tabs themed and worded from the stored preferences.
 */
class MainActivity : ComponentActivity() {

    /**
     * Lazy and built on applicationContext, so one instance outlives configuration changes and is
     * created only when a ViewModel factory or the permission check first touches it.
     */
    private val preferencesRepository by lazy { UserPreferencesRepository(applicationContext) }
    private val locationTracker by lazy { LocationTracker(applicationContext) }

    /**
     * The initializer runs only when no ViewModel is retained for this activity; after rotation
     * viewModels hands back the existing one, so the factory and its new WeatherRepository are not
     * built again.
     */
    private val weatherViewModel: WeatherViewModel by viewModels {
        viewModelFactory {
            initializer { WeatherViewModel(WeatherRepository(preferencesRepository), preferencesRepository, locationTracker) }
        }
    }
    private val aiViewModel: AiViewModel by viewModels {
        viewModelFactory { initializer { AiViewModel(AiRepository(), preferencesRepository) } }
    }
    private val settingsViewModel: SettingsViewModel by viewModels {
        viewModelFactory { initializer { SettingsViewModel(preferencesRepository) } }
    }

    /**
     * Registered as a property so it exists before the activity starts, as the Activity Result API
     * requires. Fine and coarse location are asked together, and one granted permission of either
     * kind is enough to load the first location; if both are refused, nothing is loaded here.
     */
    private val locationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.values.any { it }) weatherViewModel.loadInitialLocation()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        aiViewModel.uiState // created now, so the stored provider config has loaded when the AI tab opens
        // The request is only launched while the tracker reports no location permission.
        if (!locationTracker.hasLocationPermission()) {
            locationPermissionRequest.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
        setContent {
            val prefs by settingsViewModel.preferences.collectAsStateWithLifecycle()
            // SYSTEM follows the device setting and recomposes when it changes; LIGHT and DARK
            // ignore it.
            val darkTheme = when (prefs.darkMode) {
                DarkModePreference.SYSTEM -> isSystemInDarkTheme()
                DarkModePreference.LIGHT -> false
                DarkModePreference.DARK -> true
            }
            // Keyed on the language, so the wrapper and its resources are rebuilt only when the
            // language changes and survive other recompositions.
            val localizedContext = remember(prefs.language) { LocalizedContext(this, localized(prefs.language).resources) }
            // Both locals are overridden so that stringResource and anything reading the
            // configuration below resolve against the localized resources rather than the
            // activity's own.
            CompositionLocalProvider(
                LocalContext provides localizedContext,
                LocalConfiguration provides localizedContext.resources.configuration,
            ) {
                WeatherTheme(
                    seed = prefs.paletteSeed,
                    customHex = prefs.customColorHex,
                    style = prefs.paletteStyle,
                    amoled = prefs.pureBlack,
                    darkTheme = darkTheme,
                ) {
                    MainTabs(prefs)
                }
            }
        }
    }

    @Composable
    private fun MainTabs(prefs: UserPreferences) {
        // rememberSaveable keeps the selected tab across recreation; index 0, the Weather tab, is
        // the default.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        // Each entry is a label string resource, an icon and the index compared with tab, so a
        // tab's position here and its branch in the when below must agree.
        val tabs = listOf(
            Triple(R.string.nav_weather, Icons.Filled.WbSunny, 0),
            Triple(R.string.nav_ai, Icons.Filled.AutoAwesome, 1),
            Triple(R.string.nav_settings, Icons.Filled.Settings, 2),
        )
        Scaffold(
            bottomBar = {
                NavigationBar {
                    tabs.forEach { (label, icon, index) ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(stringResource(label)) },
                        )
                    }
                }
            }
        ) { padding ->
            val modifier = Modifier.padding(padding)
            // Index 2, and any other value, shows Settings.
            when (tab) {
                0 -> HomeScreen(weatherViewModel, modifier)
                1 -> {
                    // The weather and AI states are collected only while the AI tab is on screen,
                    // and the place and data are the ones the weather ViewModel currently holds.
                    val weather by weatherViewModel.uiState.collectAsStateWithLifecycle()
                    val aiState by aiViewModel.uiState.collectAsStateWithLifecycle()
                    // onRunAnalysis captures weather and prefs from the latest composition, so a
                    // click analyses the place and data shown at that moment in the chosen reply
                    // language.
                    AiScreen(
                        aiState = aiState,
                        place = weather.place,
                        data = weather.weatherData,
                        onProviderSelected = aiViewModel::selectProvider,
                        onConfigUpdated = aiViewModel::updateConfig,
                        onTestConnection = aiViewModel::testConnection,
                        onRunAnalysis = {
                            aiViewModel.runAnalysis(weather.place, weather.weatherData, prefs.language.aiReplyLanguageName())
                        },
                        modifier = modifier,
                    )
                }
                else -> SettingsScreen(settingsViewModel, modifier)
            }
        }
    }

    /** The activity with its resources in the chosen language, so every stringResource follows it. */
    private class LocalizedContext(base: Context, private val localizedResources: Resources) : ContextWrapper(base) {
        /**
         * Every resource lookup through this context, strings included, goes to the localized
         * Resources while all other calls reach the activity.
         */
        override fun getResources(): Resources = localizedResources
    }
}
