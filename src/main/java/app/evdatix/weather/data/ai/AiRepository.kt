/*
 * Sends connection checks and weather analyses to the chosen language-model provider over one
 * shared OkHttpClient. testConnection times a GET of the provider's model list.
 * analyzeWeatherStream builds the URL with endpoint, the headers with authorized and the JSON with
 * requestBody, then reads server-sent events through stream and deltaText, retrying failed
 * attempts before handing the collected text to parseResult. GOOGLE and ANTHROPIC each get their
 * own path, headers, body and event shape, and every other provider type shares the
 * chat-completions form.
 */
package app.evdatix.weather.data.ai

import app.evdatix.weather.data.local.AiProviderConfig
import app.evdatix.weather.data.local.AiProviderType
import app.evdatix.weather.domain.model.AiAnalysisResult
import app.evdatix.weather.domain.model.AiConnectionTestResult
import app.evdatix.weather.domain.model.AiErrorKeys
import app.evdatix.weather.domain.model.AiStreamEvent
import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.domain.model.WeatherData
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Talks to the user's chosen language-model provider in one of three wire protocols: Gemini
 * (GOOGLE), Anthropic Messages (ANTHROPIC) and OpenAI-style chat completions (every other
 * provider). Blank base URL or model fall back to AiProviderDefaults; failures carry an AiErrorKeys
 * value as their message.
 */
class AiRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * ignoreUnknownKeys lets reply objects with extra fields decode, and isLenient accepts JSON
     * that is not strictly quoted.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Times one small authenticated request (the provider's model list). */
    suspend fun testConnection(provider: AiProviderType, config: AiProviderConfig): AiConnectionTestResult =
        withContext(Dispatchers.IO) {
            // A blank key fails at once with latency 0 and no request is made.
            if (config.apiKey.isBlank()) return@withContext AiConnectionTestResult(false, 0, AiErrorKeys.MISSING_API_KEY)
            // The path is appended to the trimmed base URL; a base ending in "/v1/" becomes
            // ".../v1" and then ".../v1/models".
            val path = if (provider == AiProviderType.ANTHROPIC) "/v1/models" else "/models"
            // A base URL that OkHttp cannot parse is reported as CONNECTION_FAILED with latency 0.
            val url = endpoint(provider, config, path)
                ?: return@withContext AiConnectionTestResult(false, 0, AiErrorKeys.CONNECTION_FAILED)
            val start = System.nanoTime()
            try {
                // Latency is taken once the response headers arrive, before any body is read, in
                // whole milliseconds: 123_456_789 ns gives 123.
                client.newCall(authorized(provider, config.apiKey.trim(), url).get().build()).execute().use { response ->
                    val latency = (System.nanoTime() - start) / 1_000_000
                    // A failing status is described as "HTTP <code>: " plus the provider's error
                    // message when errorText finds one.
                    if (response.isSuccessful) AiConnectionTestResult(true, latency)
                    else AiConnectionTestResult(false, latency, "HTTP ${response.code}: ${errorText(response.body?.string().orEmpty())}")
                }
            } catch (e: IOException) {
                // An I/O failure reports its own message when it has one, else the
                // CONNECTION_FAILED key.
                AiConnectionTestResult(false, (System.nanoTime() - start) / 1_000_000, e.message ?: AiErrorKeys.CONNECTION_FAILED)
            }
        }

    /**
     * Streams one analysis: a Delta per text fragment, Retry(attempt) before each new attempt after
     * a connection failure or a 408/429/5xx answer, then Completed with the parsed reply or Failed.
     */
    fun analyzeWeatherStream(
        provider: AiProviderType,
        config: AiProviderConfig,
        language: String,
        place: Place,
        weatherData: WeatherData,
        tempUnit: String,
        locale: Locale,
    ): Flow<AiStreamEvent> = flow {
        if (config.apiKey.isBlank()) return@flow emit(AiStreamEvent.Failed(Exception(AiErrorKeys.MISSING_API_KEY)))
        // A blank model field, after trimming, falls back to the provider's default, and the same
        // name goes into the URL or body and into the final result.
        val model = config.model.trim().ifBlank { AiProviderDefaults.model(provider) }
        val path = when (provider) {
            // GOOGLE carries the model in the path and asks for server-sent events through
            // alt=sse; the other protocols send the model in the body.
            AiProviderType.GOOGLE -> "/models/$model:streamGenerateContent?alt=sse"
            AiProviderType.ANTHROPIC -> "/v1/messages"
            else -> "/chat/completions"
        }
        val url = endpoint(provider, config, path)
            ?: return@flow emit(AiStreamEvent.Failed(Exception(AiErrorKeys.CONNECTION_FAILED)))
        val userText = AiPromptBuilder.buildUserText(language, place, weatherData, tempUnit, locale)
        val body = requestBody(provider, model, userText).toString().toRequestBody(JSON_TYPE)
        // The request is built once and sent unchanged on every attempt.
        val request = authorized(provider, config.apiKey.trim(), url).post(body).build()

        var attempt = 1
        while (true) {
            // Each attempt starts with empty text, so a retry does not join partial replies; Delta
            // events already emitted by a failed attempt are not withdrawn, and the collector sees
            // Retry before the new fragments.
            val text = StringBuilder()
            // Only IOException is caught, which includes HttpStatusException; any other exception
            // ends the flow with an error.
            val error = try {
                stream(request, provider) { delta -> text.append(delta); emit(AiStreamEvent.Delta(delta)) }
                null
            } catch (e: IOException) {
                e
            }
            if (error == null) return@flow emit(parseResult(text.toString(), provider, model))
            // A status that is not retryable, such as 401 or 404, ends at once with
            // ANALYSIS_FAILED.
            if (error is HttpStatusException && !error.retryable) return@flow emit(AiStreamEvent.Failed(Exception(AiErrorKeys.ANALYSIS_FAILED)))
            // With MAX_ATTEMPTS 3 and RETRY_DELAY_MS 500: after the first failure it waits 500 ms
            // and emits Retry(2), after the second 1000 ms and Retry(3), and a third failure gives
            // CONNECTION_FAILED, also when it was a retryable status.
            if (attempt >= MAX_ATTEMPTS) return@flow emit(AiStreamEvent.Failed(Exception(AiErrorKeys.CONNECTION_FAILED)))
            delay(RETRY_DELAY_MS * attempt)
            attempt++
            emit(AiStreamEvent.Retry(attempt))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Surrounding blanks and every trailing slash are removed from the base before the path is
     * joined, so "x/" and "x//" both give "x" plus the path.
     */
    private fun endpoint(provider: AiProviderType, config: AiProviderConfig, path: String): HttpUrl? =
        (config.baseUrl.trim().ifBlank { AiProviderDefaults.baseUrl(provider) }.trimEnd('/') + path).toHttpUrlOrNull()

    private fun authorized(provider: AiProviderType, key: String, url: HttpUrl): Request.Builder =
        Request.Builder().url(url).apply {
            when (provider) {
                AiProviderType.GOOGLE -> header("x-goog-api-key", key)
                AiProviderType.ANTHROPIC -> header("x-api-key", key).header("anthropic-version", "2023-06-01")
                else -> header("Authorization", "Bearer $key")
            }
        }

    /**
     * Every provider gets the shared system prompt and the user text, in the place its protocol
     * expects. GOOGLE requests a JSON reply by MIME type, ANTHROPIC sets max_tokens to 1024 and
     * streaming, and the rest send the system message before the user message with streaming on.
     */
    private fun requestBody(provider: AiProviderType, model: String, userText: String): JsonObject = buildJsonObject {
        val system = AiPromptBuilder.SYSTEM_PROMPT
        when (provider) {
            AiProviderType.GOOGLE -> {
                putJsonObject("systemInstruction") { putJsonArray("parts") { addJsonObject { put("text", system) } } }
                putJsonArray("contents") {
                    addJsonObject { put("role", "user"); putJsonArray("parts") { addJsonObject { put("text", userText) } } }
                }
                putJsonObject("generationConfig") { put("responseMimeType", "application/json") }
            }
            AiProviderType.ANTHROPIC -> {
                put("model", model); put("max_tokens", 1024); put("stream", true); put("system", system)
                putJsonArray("messages") { addJsonObject { put("role", "user"); put("content", userText) } }
            }
            else -> {
                put("model", model); put("stream", true)
                putJsonArray("messages") {
                    addJsonObject { put("role", "system"); put("content", system) }
                    addJsonObject { put("role", "user"); put("content", userText) }
                }
            }
        }
    }

    /** Runs one request and hands each text fragment of its server-sent events to [onDelta]. */
    private suspend fun FlowCollector<AiStreamEvent>.stream(
        request: Request,
        provider: AiProviderType,
        onDelta: suspend FlowCollector<AiStreamEvent>.(String) -> Unit,
    ) {
        // use closes the response on every path. A non-2xx status becomes an HttpStatusException
        // with the body, which the retry loop decides on; a missing body returns normally with no
        // fragments, so parseResult then reports UNPARSEABLE.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw HttpStatusException(response.code, response.body?.string().orEmpty())
            val source = response.body?.source() ?: return
            while (true) {
                // Checked before each line, so cancelling the collector stops the read at the next
                // line.
                currentCoroutineContext().ensureActive()
                val line = source.readUtf8Line() ?: break
                // Event names, comments and blank separators are skipped; only "data:" lines carry
                // payloads.
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                // "[DONE]" ends the read early; otherwise the loop stops when the stream has no
                // more lines.
                if (data == "[DONE]") break
                val delta = deltaText(provider, data)
                if (!delta.isNullOrEmpty()) onDelta(delta)
            }
        }
    }

    /** The text fragment of one SSE data payload in the given protocol, or null when it has none. */
    internal fun deltaText(provider: AiProviderType, data: String): String? {
        // A payload that is not a JSON object, or an object without the expected path, yields
        // null: runCatching turns the failing !! or index lookup into null, so such events are
        // skipped.
        val obj = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return null
        return runCatching {
            when (provider) {
                // All parts of the first candidate are joined, with a part lacking text counting
                // as empty.
                AiProviderType.GOOGLE -> obj["candidates"]!!.jsonArray[0].jsonObject["content"]!!.jsonObject["parts"]!!
                    .jsonArray.joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.content.orEmpty() }
                AiProviderType.ANTHROPIC -> obj["delta"]!!.jsonObject["text"]!!.jsonPrimitive.content
                else -> obj["choices"]!!.jsonArray[0].jsonObject["delta"]!!.jsonObject["content"]!!.jsonPrimitive.content
            }
        }.getOrNull()
    }

    /** The reply JSON (code fences or stray text around the object tolerated) as a result, else UNPARSEABLE. */
    internal fun parseResult(text: String, provider: AiProviderType, model: String): AiStreamEvent {
        // The slice runs from the first '{' to the last '}', so text such as "```json {...} ```"
        // decodes just the object. Without braces, or with the last '}' before the first '{', the
        // result is UNPARSEABLE, as is a slice that does not decode.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        val result = if (start < 0 || end < start) null
        else runCatching { json.decodeFromString(AiAnalysisResult.serializer(), text.substring(start, end + 1)) }.getOrNull()
        // The provider name and the model actually used are written into the result, replacing
        // whatever the reply held there.
        return if (result == null) AiStreamEvent.Failed(Exception(AiErrorKeys.UNPARSEABLE))
        else AiStreamEvent.Completed(result.copy(providerName = provider.name, modelName = model))
    }

    /**
     * Takes error.message from a JSON error body; any other body is shown as its first 200
     * characters.
     */
    private fun errorText(body: String): String =
        runCatching { json.parseToJsonElement(body).jsonObject["error"]!!.jsonObject["message"]!!.jsonPrimitive.content }
            .getOrNull() ?: body.take(200)

    /** A non-2xx answer; 408, 429 and 5xx are worth another attempt. */
    private class HttpStatusException(val code: Int, body: String) : IOException("HTTP $code: $body") {
        // For example 503 and 429 are retried, while 400 and 401 are not.
        val retryable = code == 408 || code == 429 || code >= 500
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
        const val RETRY_DELAY_MS = 500L
        val JSON_TYPE = "application/json".toMediaType()
    }
}
