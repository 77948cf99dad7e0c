/*
 * Exposes the stored user settings to the UI as a StateFlow and passes each settings change on to
 * UserPreferencesRepository. Reads go from the repository's userPreferencesFlow through stateIn
 * into preferences. Each setter launches a coroutine in viewModelScope that calls the matching
 * repository method, so a change reaches the UI only when the repository flow emits again.
 */
package app.evdatix.weather.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.evdatix.weather.data.local.AppLanguage
import app.evdatix.weather.data.local.DarkModePreference
import app.evdatix.weather.data.local.PaletteSeed
import app.evdatix.weather.data.local.PaletteStyle
import app.evdatix.weather.data.local.UserPreferences
import app.evdatix.weather.data.local.UserPreferencesRepository

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val preferencesRepository: UserPreferencesRepository
) : ViewModel() {

    /**
     * Until the repository emits, subscribers see a default UserPreferences().
     * WhileSubscribed(5000) keeps the upstream collection running for five seconds after the last
     * subscriber leaves, so a short gap such as a configuration change does not restart it.
     */
    val preferences: StateFlow<UserPreferences> =
        preferencesRepository.userPreferencesFlow
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = UserPreferences()
            )

    fun setDarkMode(mode: DarkModePreference) {
        // The write runs asynchronously and the call returns at once. Coroutines in viewModelScope
        // are cancelled when the ViewModel is cleared, so a write still pending then may not
        // finish. Each call gets its own coroutine, and nothing here orders one call's write after
        // another's.
        viewModelScope.launch {
            preferencesRepository.setDarkMode(mode)
        }
    }

    fun setPureBlack(enabled: Boolean) {
        viewModelScope.launch {
            preferencesRepository.setPureBlack(enabled)
        }
    }

    fun setPaletteSeed(seed: PaletteSeed) {
        viewModelScope.launch {
            preferencesRepository.setPaletteSeed(seed)
        }
    }

    fun setPaletteStyle(style: PaletteStyle) {
        viewModelScope.launch {
            preferencesRepository.setPaletteStyle(style)
        }
    }

    /**
     * The string goes to the repository exactly as received, with no format check here.
     */
    fun setCustomColorHex(hex: String) {
        viewModelScope.launch {
            preferencesRepository.setCustomColorHex(hex)
        }
    }

    fun setLanguage(language: AppLanguage) {
        viewModelScope.launch {
            preferencesRepository.setLanguage(language)
        }
    }

    fun setWeatherApiUrl(url: String) {
        viewModelScope.launch {
            preferencesRepository.setWeatherApiUrl(url)
        }
    }

    fun setWeatherUserAgent(ua: String) {
        viewModelScope.launch {
            preferencesRepository.setWeatherUserAgent(ua)
        }
    }

    fun setWeatherApiKey(key: String) {
        viewModelScope.launch {
            preferencesRepository.setWeatherApiKey(key)
        }
    }

    fun setCustomGeocodingUrl(url: String) {
        viewModelScope.launch {
            preferencesRepository.setCustomGeocodingUrl(url)
        }
    }

    fun setGeocodingUserAgent(ua: String) {
        viewModelScope.launch {
            preferencesRepository.setGeocodingUserAgent(ua)
        }
    }

    fun setGeocodingApiKey(key: String) {
        viewModelScope.launch {
            preferencesRepository.setGeocodingApiKey(key)
        }
    }

    fun setCustomMapTileUrl(url: String) {
        viewModelScope.launch {
            preferencesRepository.setCustomMapTileUrl(url)
        }
    }

    fun setMapTileUserAgent(ua: String) {
        viewModelScope.launch {
            preferencesRepository.setMapTileUserAgent(ua)
        }
    }

    fun setMapTileApiKey(key: String) {
        viewModelScope.launch {
            preferencesRepository.setMapTileApiKey(key)
        }
    }

    /**
     * The ViewModel does not change state itself; the reset values reach preferences only through
     * the repository flow.
     */
    fun resetApiEndpoints() {
        viewModelScope.launch {
            preferencesRepository.resetApiEndpoints()
        }
    }
}
