/*
 * Names the AI providers; UserPreferences keys per-provider settings by these.
 */
package app.evdatix.weather.data.local

enum class AiProviderType {
    GOOGLE,
    OPENAI,
    ANTHROPIC,
    DEEPSEEK,
    ZHIPU,
    QWEN,
    OPENROUTER,
    CUSTOM,
}
