/*
 * Defines constant English string keys that name the kinds of model error.
 */
package app.evdatix.weather.domain.model

/**
 * 模型错误的稳定英文错误 Key。
 */
object AiErrorKeys {
    const val MISSING_API_KEY = "missing_api_key"
    const val CONNECTION_FAILED = "connection_failed"
    const val ANALYSIS_FAILED = "analysis_failed"
    const val UNPARSEABLE = "unparseable_output"
}
