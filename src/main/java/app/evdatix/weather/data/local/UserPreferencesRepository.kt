/*
 * Stores appearance, units, endpoint and AI provider settings in the Preferences DataStore reached
 * through context.dataStore, and exposes them as one typed snapshot. Reads go through
 * userPreferencesFlow, which turns the raw key-value map into a UserPreferences object and
 * supplies a default for every missing or unparseable entry. Each setter runs one edit transaction
 * on one or a few keys, and the flow then emits a fresh snapshot to its collectors. Enum settings
 * are saved by constant name and parsed back with valueOf, and string setters trim their input
 * before saving.
 */
package app.evdatix.weather.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class UserPreferencesRepository(private val context: Context) {

    /**
     * These strings are the identifiers saved on disk. Changing one orphans the value saved under
     * the old name, and that setting then reads back as its default.
     */
    private object PreferencesKeys {
        val DARK_MODE = stringPreferencesKey("dark_mode")
        val PURE_BLACK = booleanPreferencesKey("pure_black")
        val PALETTE_SEED = stringPreferencesKey("palette_seed")
        val PALETTE_STYLE = stringPreferencesKey("palette_style")
        val CUSTOM_COLOR_HEX = stringPreferencesKey("custom_color_hex")
        val APP_LANGUAGE = stringPreferencesKey("app_language")
        val TEMP_UNIT = stringPreferencesKey("temp_unit")
        val WEATHER_API_URL = stringPreferencesKey("weather_api_url")
        val WEATHER_USER_AGENT = stringPreferencesKey("weather_user_agent")
        val WEATHER_API_KEY = stringPreferencesKey("weather_api_key")
        val CUSTOM_GEOCODING_URL = stringPreferencesKey("custom_geocoding_url")
        val GEOCODING_USER_AGENT = stringPreferencesKey("geocoding_user_agent")
        val GEOCODING_API_KEY = stringPreferencesKey("geocoding_api_key")
        val CUSTOM_MAP_TILE_URL = stringPreferencesKey("custom_map_tile_url")
        val MAP_TILE_USER_AGENT = stringPreferencesKey("map_tile_user_agent")
        val MAP_TILE_API_KEY = stringPreferencesKey("map_tile_api_key")
        val ACTIVE_AI_PROVIDER = stringPreferencesKey("active_ai_provider")

        /**
         * Per-provider keys are built from the enum constant name, so provider GOOGLE uses
         * "ai_key_GOOGLE". Renaming a provider constant loses that provider's saved key, base URL
         * and model.
         */
        fun aiKey(provider: String) = stringPreferencesKey("ai_key_$provider")
        fun aiBaseUrl(provider: String) = stringPreferencesKey("ai_base_$provider")
        fun aiModel(provider: String) = stringPreferencesKey("ai_model_$provider")
    }

    /**
     * An IOException while reading is replaced by empty preferences, so collectors get a snapshot
     * made entirely of defaults instead of an error. Any other exception is rethrown to the
     * collector.
     */
    val userPreferencesFlow: Flow<UserPreferences> = context.dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            val darkModeString = preferences[PreferencesKeys.DARK_MODE] ?: DarkModePreference.SYSTEM.name
            // valueOf throws for a name that matches no constant, such as a value saved under a
            // constant that has since been removed. Catching here maps that value to SYSTEM
            // instead of failing the whole flow, and the settings below use the same pattern.
            val darkMode = try {
                DarkModePreference.valueOf(darkModeString)
            } catch (e: Throwable) {
                DarkModePreference.SYSTEM
            }

            // Unlike the other enum settings, the saved seed string is passed to
            // resolvePaletteSeed instead of being parsed inline. The string is null when the seed
            // has never been set.
            val paletteSeed = resolvePaletteSeed(preferences[PreferencesKeys.PALETTE_SEED])

            // This default is used only when no color has been saved. setCustomColorHex saves any
            // trimmed string without checking that it is a valid hex color.
            val customColorHex = preferences[PreferencesKeys.CUSTOM_COLOR_HEX] ?: "#009688"

            val languageString = preferences[PreferencesKeys.APP_LANGUAGE] ?: AppLanguage.SYSTEM.name
            val language = try {
                AppLanguage.valueOf(languageString)
            } catch (e: Throwable) {
                AppLanguage.SYSTEM
            }

            val tempUnitString = preferences[PreferencesKeys.TEMP_UNIT] ?: TemperatureUnit.CELSIUS.name
            val temperatureUnit = try {
                TemperatureUnit.valueOf(tempUnitString)
            } catch (e: Throwable) {
                TemperatureUnit.CELSIUS
            }

            val paletteStyleString = preferences[PreferencesKeys.PALETTE_STYLE] ?: PaletteStyle.TONAL_SPOT.name
            val paletteStyle = try {
                PaletteStyle.valueOf(paletteStyleString)
            } catch (e: Throwable) {
                PaletteStyle.TONAL_SPOT
            }

            val activeAiProviderString = preferences[PreferencesKeys.ACTIVE_AI_PROVIDER] ?: AiProviderType.GOOGLE.name
            val activeAiProvider = try {
                AiProviderType.valueOf(activeAiProviderString)
            } catch (e: Throwable) {
                AiProviderType.GOOGLE
            }

            // Builds one config for every AiProviderType constant, so the map always contains all
            // providers. Unset fields are empty strings, so a provider that was never configured
            // maps to AiProviderConfig("", "", "").
            val aiConfigs = AiProviderType.entries.associateWith { provider ->
                AiProviderConfig(
                    apiKey = preferences[PreferencesKeys.aiKey(provider.name)] ?: "",
                    baseUrl = preferences[PreferencesKeys.aiBaseUrl(provider.name)] ?: "",
                    model = preferences[PreferencesKeys.aiModel(provider.name)] ?: ""
                )
            }

            // The arguments are positional, so their order must match the UserPreferences
            // constructor. Most of them are Strings, so a reordered or inserted constructor
            // parameter would shift values silently instead of failing to compile.
            UserPreferences(
                darkMode,
                preferences[PreferencesKeys.PURE_BLACK] ?: false,
                paletteSeed,
                paletteStyle,
                customColorHex,
                language,
                temperatureUnit,
                preferences[PreferencesKeys.WEATHER_API_URL] ?: "https://weather.example/",
                preferences[PreferencesKeys.WEATHER_USER_AGENT] ?: "",
                preferences[PreferencesKeys.WEATHER_API_KEY] ?: "",
                preferences[PreferencesKeys.CUSTOM_GEOCODING_URL] ?: "",
                preferences[PreferencesKeys.GEOCODING_USER_AGENT] ?: "",
                preferences[PreferencesKeys.GEOCODING_API_KEY] ?: "",
                preferences[PreferencesKeys.CUSTOM_MAP_TILE_URL] ?: "",
                preferences[PreferencesKeys.MAP_TILE_USER_AGENT] ?: "",
                preferences[PreferencesKeys.MAP_TILE_API_KEY] ?: "",
                activeAiProvider,
                aiConfigs
            )
        }

    /**
     * edit suspends until the change has been written, and the new value then reaches
     * userPreferencesFlow collectors as a new snapshot.
     */
    suspend fun setDarkMode(mode: DarkModePreference) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.DARK_MODE] = mode.name
        }
    }

    suspend fun setPureBlack(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.PURE_BLACK] = enabled
        }
    }

    suspend fun setPaletteSeed(seed: PaletteSeed) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.PALETTE_SEED] = seed.name
        }
    }

    suspend fun setPaletteStyle(style: PaletteStyle) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.PALETTE_STYLE] = style.name
        }
    }

    /**
     * The saved value is trimmed, so " #FF0000 " is stored as "#FF0000".
     */
    suspend fun setCustomColorHex(hex: String) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.CUSTOM_COLOR_HEX] = hex.trim()
        }
    }

    suspend fun setLanguage(language: AppLanguage) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.APP_LANGUAGE] = language.name
        }
    }

    suspend fun setTemperatureUnit(unit: TemperatureUnit) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.TEMP_UNIT] = unit.name
        }
    }

    /**
     * Whitespace-only input is saved as an empty string. The reader falls back to the default URL
     * only when the key is absent, so the flow returns this empty value as it is.
     */
    suspend fun setWeatherApiUrl(url: String) {
        context.dataStore.edit { prefs -> prefs[PreferencesKeys.WEATHER_API_URL] = url.trim() }
    }

    suspend fun setWeatherUserAgent(ua: String) {
        context.dataStore.edit { prefs -> prefs[PreferencesKeys.WEATHER_USER_AGENT] = ua.trim() }
    }

    suspend fun setWeatherApiKey(key: String) {
        context.dataStore.edit { prefs -> prefs[PreferencesKeys.WEATHER_API_KEY] = key.trim() }
    }

    suspend fun setCustomGeocodingUrl(url: String) {
        context.dataStore.edit { prefs -> prefs[PreferencesKeys.CUSTOM_GEOCODING_URL] = url.trim() }
    }

    suspend fun setGeocodingUserAgent(ua: String) {
        context.dataStore.edit { prefs -> prefs[PreferencesKeys.GEOCODING_USER_AGENT] = ua.trim() }
    }

    suspend fun setGeocodingApiKey(key: String) {
        context.dataStore.edit { prefs -> prefs[PreferencesKeys.GEOCODING_API_KEY] = key.trim() }
    }

    suspend fun setCustomMapTileUrl(url: String) {
        context.dataStore.edit { prefs -> prefs[PreferencesKeys.CUSTOM_MAP_TILE_URL] = url.trim() }
    }

    suspend fun setMapTileUserAgent(ua: String) {
        context.dataStore.edit { prefs -> prefs[PreferencesKeys.MAP_TILE_USER_AGENT] = ua.trim() }
    }

    suspend fun setMapTileApiKey(key: String) {
        context.dataStore.edit { prefs -> prefs[PreferencesKeys.MAP_TILE_API_KEY] = key.trim() }
    }

    /**
     * Writes explicit values instead of removing the keys, so all nine keys stay present. The
     * weather URL gets the same literal that the reader uses as its default, and every other
     * endpoint field gets the empty string. All nine writes happen in a single transaction, and AI
     * and appearance settings are left unchanged.
     */
    suspend fun resetApiEndpoints() {
        context.dataStore.edit { prefs ->
            // Reset endpoints to defaults
            prefs[PreferencesKeys.WEATHER_API_URL] = "https://weather.example/"
            prefs[PreferencesKeys.WEATHER_USER_AGENT] = ""
            prefs[PreferencesKeys.WEATHER_API_KEY] = ""

            prefs[PreferencesKeys.CUSTOM_GEOCODING_URL] = ""
            prefs[PreferencesKeys.GEOCODING_USER_AGENT] = ""
            prefs[PreferencesKeys.GEOCODING_API_KEY] = ""

            prefs[PreferencesKeys.CUSTOM_MAP_TILE_URL] = ""
            prefs[PreferencesKeys.MAP_TILE_USER_AGENT] = ""
            prefs[PreferencesKeys.MAP_TILE_API_KEY] = ""
        }
    }

    /**
     * The provider is saved by constant name, and the reader falls back to GOOGLE if that name no
     * longer matches a constant.
     */
    suspend fun setActiveAiProvider(provider: AiProviderType) {
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.ACTIVE_AI_PROVIDER] = provider.name
        }
    }

    /**
     * All three fields for one provider are written in a single transaction, so collectors never
     * see a half-updated config. Each field is trimmed, and other providers' entries keep their
     * saved values.
     */
    suspend fun updateAiProviderConfig(provider: AiProviderType, config: AiProviderConfig) {
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.aiKey(provider.name)] = config.apiKey.trim()
            prefs[PreferencesKeys.aiBaseUrl(provider.name)] = config.baseUrl.trim()
            prefs[PreferencesKeys.aiModel(provider.name)] = config.model.trim()
        }
    }
}
