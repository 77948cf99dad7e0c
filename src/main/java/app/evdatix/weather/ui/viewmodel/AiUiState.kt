/*
 * Immutable snapshot of the AI screen: the chosen provider and its config, flags for a running
 * analysis or connection test, their results, an error message, streamed advice text keyed by
 * string, and a retry count.
 */
package app.evdatix.weather.ui.viewmodel

import app.evdatix.weather.data.local.AiProviderConfig
import app.evdatix.weather.data.local.AiProviderType
import app.evdatix.weather.domain.model.AiAnalysisResult
import app.evdatix.weather.domain.model.AiConnectionTestResult

/**
 * Every field has a default, so AiUiState() is an idle state with the Google provider, and data
 * class copy() changes single fields.
 */
data class AiUiState(
    val activeProvider: AiProviderType = AiProviderType.GOOGLE,
    val config: AiProviderConfig = AiProviderConfig(),
    val isRunning: Boolean = false,
    val analysisResult: AiAnalysisResult? = null,
    val errorMessage: String? = null,
    val isTestingConnection: Boolean = false,
    val testResult: AiConnectionTestResult? = null,
    val streamingAdvice: Map<String, String> = emptyMap(),
    val retryAttempt: Int = 0
)
