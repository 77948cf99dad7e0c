/*
 * Holds the API key, base URL and model name for one AI provider.
 */
package app.evdatix.weather.data.local

data class AiProviderConfig(
    val apiKey: String = "",
    val baseUrl: String = "",
    val model: String = "",
)
