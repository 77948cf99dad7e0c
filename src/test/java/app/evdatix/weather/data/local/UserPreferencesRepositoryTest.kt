package app.evdatix.weather.data.local

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserPreferencesRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repository = UserPreferencesRepository(context)

    @Before
    fun clearStore() = runBlocking<Unit> { context.dataStore.edit { it.clear() } }

    @Test
    fun everySettingReadsBackAsStored() = runBlocking {
        assertEquals(UserPreferences(weatherApiUrl = "https://weather.example/",
            aiProviders = AiProviderType.entries.associateWith { AiProviderConfig() }), repository.userPreferencesFlow.first())
        with(repository) {
            setDarkMode(DarkModePreference.DARK); setPureBlack(true); setPaletteSeed(PaletteSeed.ROSE)
            setPaletteStyle(PaletteStyle.FIDELITY); setCustomColorHex(" #123456 "); setLanguage(AppLanguage.JA)
            setTemperatureUnit(TemperatureUnit.FAHRENHEIT); setWeatherApiUrl(" http://w/ "); setWeatherUserAgent("wu")
            setWeatherApiKey("wk"); setCustomGeocodingUrl("http://g/"); setGeocodingUserAgent("gu"); setGeocodingApiKey("gk")
            setCustomMapTileUrl("http://t/{z}/{x}/{y}"); setMapTileUserAgent("tu"); setMapTileApiKey("tk")
            setActiveAiProvider(AiProviderType.QWEN)
            updateAiProviderConfig(AiProviderType.QWEN, AiProviderConfig(" key ", "http://ai/", "m1"))
        }
        val qwen = AiProviderConfig("key", "http://ai/", "m1")
        val stored = UserPreferences(DarkModePreference.DARK, true, PaletteSeed.ROSE, PaletteStyle.FIDELITY, "#123456",
            AppLanguage.JA, TemperatureUnit.FAHRENHEIT, "http://w/", "wu", "wk", "http://g/", "gu", "gk",
            "http://t/{z}/{x}/{y}", "tu", "tk", AiProviderType.QWEN,
            AiProviderType.entries.associateWith { if (it == AiProviderType.QWEN) qwen else AiProviderConfig() })
        assertEquals(stored, repository.userPreferencesFlow.first())

        repository.resetApiEndpoints()
        assertEquals(stored.copy(weatherApiUrl = "https://weather.example/", weatherUserAgent = "", weatherApiKey = "",
            customGeocodingUrl = "", geocodingUserAgent = "", geocodingApiKey = "", customMapTileUrl = "",
            mapTileUserAgent = "", mapTileApiKey = ""), repository.userPreferencesFlow.first())
    }

    @Test
    fun unknownStoredNamesFallBackPerField() = runBlocking {
        context.dataStore.edit {
            for (key in listOf("dark_mode", "palette_seed", "palette_style", "app_language", "temp_unit", "active_ai_provider")) {
                it[stringPreferencesKey(key)] = "RENAMED"
            }
            it[stringPreferencesKey("palette_seed")] = "rose"
            it[booleanPreferencesKey("pure_black")] = true
        }
        val prefs = repository.userPreferencesFlow.first()
        assertEquals(
            listOf(DarkModePreference.SYSTEM, PaletteSeed.DYNAMIC, PaletteStyle.TONAL_SPOT, AppLanguage.SYSTEM,
                TemperatureUnit.CELSIUS, AiProviderType.GOOGLE, true),
            listOf(prefs.darkMode, prefs.paletteSeed, prefs.paletteStyle, prefs.language, prefs.temperatureUnit,
                prefs.activeAiProvider, prefs.pureBlack))
    }
}
