/*
 * Keeps the AI screen's state in one StateFlow. The provider choice and its config mirror stored
 * preferences, and connection tests and streamed weather analyses write their progress and results
 * into the same state. Preference writes go through the repository and return through the
 * collector started in init, so selectProvider and updateConfig never edit the state directly.
 * testConnection and runAnalysis read the provider and config from the current state, so they use
 * whatever the collector last delivered.
 */
package app.evdatix.weather.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.evdatix.weather.data.ai.AiRepository
import app.evdatix.weather.data.local.AiProviderConfig
import app.evdatix.weather.data.local.AiProviderType
import app.evdatix.weather.data.local.TemperatureUnit
import app.evdatix.weather.data.local.UserPreferencesRepository
import app.evdatix.weather.domain.model.AiErrorKeys
import app.evdatix.weather.domain.model.AiPartialParser
import app.evdatix.weather.domain.model.AiStreamEvent
import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.domain.model.WeatherData
import app.evdatix.weather.ui.locale.toLocale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AiViewModel(
    private val aiRepository: AiRepository,
    private val preferencesRepository: UserPreferencesRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AiUiState())
    val uiState: StateFlow<AiUiState> = _uiState.asStateFlow()

    init {
        observePreferences()
    }

    private fun observePreferences() {
        viewModelScope.launch {
            preferencesRepository.userPreferencesFlow.collect { prefs ->
                val activeConfig = prefs.aiProviders[prefs.activeAiProvider] ?: AiProviderConfig()
                // copy keeps the test and analysis fields, so a preference change during a run
                // does not reset its progress.
                _uiState.value = _uiState.value.copy(
                    activeProvider = prefs.activeAiProvider,
                    config = activeConfig
                )
            }
        }
    }

    fun selectProvider(provider: AiProviderType) {
        viewModelScope.launch {
            preferencesRepository.setActiveAiProvider(provider)
        }
    }

    fun updateConfig(targetProvider: AiProviderType, apiKey: String, baseUrl: String, model: String) {
        viewModelScope.launch {
            preferencesRepository.updateAiProviderConfig(
                provider = targetProvider,
                config = AiProviderConfig(apiKey, baseUrl, model)
            )
        }
    }

    fun testConnection() {
        viewModelScope.launch {
            // Clearing testResult stops the previous outcome from showing while the new test runs.
            _uiState.value = _uiState.value.copy(isTestingConnection = true, testResult = null)
            
            val result = aiRepository.testConnection(_uiState.value.activeProvider, _uiState.value.config)
            
            _uiState.value = _uiState.value.copy(isTestingConnection = false, testResult = result)
        }
    }

    fun runAnalysis(place: Place?, weatherData: WeatherData?, language: String) {
        // When the place or weather data is missing, the method returns without touching the
        // state, so no error or progress is shown.
        if (place == null || weatherData == null) return

        viewModelScope.launch {
            // first() takes one snapshot, so the unit and locale stay fixed for the whole run even
            // if preferences change mid-stream.
            val prefs = preferencesRepository.userPreferencesFlow.first()
            val unitSymbol = if (prefs.temperatureUnit == TemperatureUnit.FAHRENHEIT) "°F" else "°C"

            // Clears any earlier result, error, partial advice and retry count before streaming
            // starts.
            _uiState.value = _uiState.value.copy(
                isRunning = true,
                analysisResult = null,
                errorMessage = null,
                streamingAdvice = emptyMap(),
                retryAttempt = 0,
            )

            // Collects every delta of the current attempt, so the parser always gets the full text
            // so far: after deltas "ab" and "cd" it parses "abcd".
            val buffer = StringBuilder()
            aiRepository.analyzeWeatherStream(
                provider = _uiState.value.activeProvider,
                config = _uiState.value.config,
                language = language,
                place = place,
                weatherData = weatherData,
                tempUnit = unitSymbol,
                locale = prefs.language.toLocale(),
            ).collect { event ->
                when (event) {
                    is AiStreamEvent.Delta -> {
                        buffer.append(event.text)
                        _uiState.value = _uiState.value.copy(
                            streamingAdvice = AiPartialParser.extract(buffer.toString()),
                        )
                    }

                    is AiStreamEvent.Retry -> {
                        // Drops the text from the abandoned attempt so the next attempt's deltas
                        // are not appended to it.
                        buffer.clear()
                        _uiState.value = _uiState.value.copy(
                            streamingAdvice = emptyMap(),
                            retryAttempt = event.attempt,
                        )
                    }

                    is AiStreamEvent.Completed -> {
                        _uiState.value = _uiState.value.copy(
                            isRunning = false,
                            analysisResult = event.result,
                            errorMessage = null,
                            streamingAdvice = emptyMap(),
                            retryAttempt = 0,
                        )
                    }

                    is AiStreamEvent.Failed -> {
                        // analysisResult stays null from the reset at the start. When the
                        // exception has no message, the ANALYSIS_FAILED key is stored instead.
                        _uiState.value = _uiState.value.copy(
                            isRunning = false,
                            errorMessage = event.error.localizedMessage ?: AiErrorKeys.ANALYSIS_FAILED,
                            streamingAdvice = emptyMap(),
                            retryAttempt = 0,
                        )
                    }
                }
            }
        }
    }
}
