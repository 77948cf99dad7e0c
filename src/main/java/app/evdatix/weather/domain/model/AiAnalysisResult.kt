/*
 * Bundles basic conditions and advice with provider and model names; every field has a default, so
 * decoding tolerates missing keys.
 */
package app.evdatix.weather.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AiAnalysisResult(
    val basic: AiBasicConditions = AiBasicConditions(),
    val advice: AiAdvice = AiAdvice(),
    val providerName: String = "",
    val modelName: String = "",
)
