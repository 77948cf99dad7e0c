/*
 * Gathers the user's theme, language, unit, weather, geocoding, map tile and AI provider settings
 * into one value.
 */
package app.evdatix.weather.data.local

/**
 * Every field has a default, so UserPreferences() gives starting settings; aiProviders starts
 * empty, so looking up activeAiProvider in it returns null until an entry is added.
 */
data class UserPreferences(
    val darkMode: DarkModePreference = DarkModePreference.SYSTEM,
    val pureBlack: Boolean = false,
    val paletteSeed: PaletteSeed = PaletteSeed.DYNAMIC,
    val paletteStyle: PaletteStyle = PaletteStyle.TONAL_SPOT,
    val customColorHex: String = "#009688",
    val language: AppLanguage = AppLanguage.SYSTEM,
    val temperatureUnit: TemperatureUnit = TemperatureUnit.CELSIUS,
    val weatherApiUrl: String = "https://weather.example/",
    val weatherUserAgent: String = "",
    val weatherApiKey: String = "",
    val customGeocodingUrl: String = "",
    val geocodingUserAgent: String = "",
    val geocodingApiKey: String = "",
    val customMapTileUrl: String = "",
    val mapTileUserAgent: String = "",
    val mapTileApiKey: String = "",
    val activeAiProvider: AiProviderType = AiProviderType.GOOGLE,
    val aiProviders: Map<AiProviderType, AiProviderConfig> = emptyMap(),
)
