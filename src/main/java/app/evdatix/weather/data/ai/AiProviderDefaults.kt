/*
 * Gives the default API base URL and default model id for each provider type, used when nothing
 * else supplies them. Both functions are exhaustive when expressions over AiProviderType, so a new
 * enum constant will not compile until it gets a branch in each.
 */
package app.evdatix.weather.data.ai

import app.evdatix.weather.data.local.AiProviderType

object AiProviderDefaults {
    fun baseUrl(provider: AiProviderType): String = when (provider) {
        AiProviderType.GOOGLE -> "https://generativelanguage.googleapis.com/v1beta"
        AiProviderType.OPENAI -> "https://api.openai.com/v1"
        AiProviderType.ANTHROPIC -> "https://api.anthropic.com"
        AiProviderType.DEEPSEEK -> "https://api.deepseek.com"
        AiProviderType.ZHIPU -> "https://open.bigmodel.cn/api/paas/v4"
        AiProviderType.QWEN -> "https://dashscope.aliyuncs.com/compatible-mode/v1"
        AiProviderType.OPENROUTER -> "https://openrouter.ai/api/v1"
        // The custom provider has no built-in endpoint.
        AiProviderType.CUSTOM -> ""
    }

    fun model(provider: AiProviderType): String = when (provider) {
        AiProviderType.GOOGLE -> "gemini-3.1-flash-lite"
        AiProviderType.OPENAI -> "gpt-4o-mini"
        AiProviderType.ANTHROPIC -> "claude-haiku-4-5"
        AiProviderType.DEEPSEEK -> "deepseek-flash"
        AiProviderType.ZHIPU -> "glm-4-flash"
        AiProviderType.QWEN -> "qwen-flash"
        AiProviderType.OPENROUTER -> "google/gemma-4-26b-a4b-it"
        // A placeholder id, not a real model.
        AiProviderType.CUSTOM -> "model-id"
    }
}
