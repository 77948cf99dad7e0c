/*
 * Renders an AI weather-advice screen as one scrolling list driven by AiUiState and caller
 * callbacks. AiScreen keeps local draft copies of the API key, base URL and model, plus a
 * key-visibility flag. It passes them down with setters to the settings item, so edits stay local
 * until sent through onConfigUpdated. Advice text comes from the finished analysis when there is
 * one, otherwise from fragments streamed per key. ProviderTile draws one selectable provider,
 * AdviceCard lays out one icon, title and body block, and two helpers read provider defaults from
 * AiProviderDefaults.
 */
package app.evdatix.weather.ui.screens.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.LocalCarWash
import androidx.compose.material.icons.filled.Park
import androidx.compose.material.icons.filled.Umbrella
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.evdatix.weather.R
import app.evdatix.weather.data.ai.AiProviderDefaults
import app.evdatix.weather.data.local.AiProviderType
import app.evdatix.weather.domain.model.AiErrorKeys
import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.domain.model.WeatherData
import app.evdatix.weather.ui.theme.WeatherTheme
import app.evdatix.weather.ui.viewmodel.AiUiState

/**
 * Stateless toward its caller: every change to provider, config, connection test or analysis
 * leaves only through the five callbacks, and the only state held here is the unsaved draft text
 * and the visibility toggle.
 */
@Composable
fun AiScreen(
    aiState: AiUiState,
    place: Place?,
    data: WeatherData?,
    onProviderSelected: (AiProviderType) -> Unit,
    onConfigUpdated: (AiProviderType, String, String, String) -> Unit,
    onTestConnection: () -> Unit,
    onRunAnalysis: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val activeProvider = aiState.activeProvider
    // remember has no key, so the initial values are read only on first composition; a later
    // change to aiState.config for the same provider does not overwrite what the user is typing.
    var draftApiKey by remember { mutableStateOf(aiState.config.apiKey) }
    var draftBaseUrl by remember { mutableStateOf(aiState.config.baseUrl) }
    var draftModel by remember { mutableStateOf(aiState.config.model) }
    var showApiKey by remember { mutableStateOf(false) }

    // Reset draft fields to the stored config whenever the active provider changes
    LaunchedEffect(activeProvider) {
        draftApiKey = aiState.config.apiKey
        draftBaseUrl = aiState.config.baseUrl
        draftModel = aiState.config.model
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header is always the first row and is the only place onRunAnalysis is handed down.
        item { HeaderItem(onRunAnalysis, place, data, aiState) }
        // Adds a row only while errorMessage is non-null, so clearing it in the state removes the
        // row.
        aiState.errorMessage?.let { error ->
            item { ErrorItem(error) }
        }

        // Prefer the final advice, fall back to partially streamed advice
        val advice = aiState.analysisResult?.advice
        val streaming = aiState.streamingAdvice
        // A non-null final value wins even when blank; only a null falls through to the streaming
        // map, and a missing key ends as "". For example, with no result yet and streaming holding
        // "clothing" to "Layer up", clothing becomes "Layer up" and the other four become "".
        val clothing = advice?.clothing ?: streaming["clothing"] ?: ""
        val sun = advice?.sun ?: streaming["sun"] ?: ""
        val outdoor = advice?.outdoor ?: streaming["outdoor"] ?: ""
        val carWash = advice?.carWash ?: streaming["carWash"] ?: ""
        val umbrella = advice?.umbrella ?: streaming["umbrella"] ?: ""

        // One non-blank field is enough to show the advice row. If only umbrella has streamed so
        // far, the row appears and receives four empty strings, so AdviceItems gets all five
        // values and must cope with blanks.
        if (clothing.isNotBlank() || sun.isNotBlank() || outdoor.isNotBlank() || carWash.isNotBlank() || umbrella.isNotBlank()) {
            item {
                AdviceItems(clothing, sun, outdoor, carWash, umbrella)
            }
        }

        // Placed after the advice, so partial advice stays visible above the running indicator
        // while streaming continues.
        if (aiState.isRunning) {
            item { RunningItem(aiState) }
        }

        item(content = ComposableSingletonsAiScreenKt.serviceNotice)

        item {
            // Each draft value is paired with a lambda that writes back into the remembered state
            // here, which keeps the text alive across recompositions of the list item.
            ProviderSettingsItem(
                activeProvider, onProviderSelected, onConfigUpdated, onTestConnection,
                draftApiKey, { draftApiKey = it },
                draftBaseUrl, { draftBaseUrl = it },
                draftModel, { draftModel = it },
                showApiKey, { showApiKey = it },
                aiState,
            )
        }

        // Adds space below the settings item on top of the list's own 24.dp bottom content
        // padding.
        item { Spacer(Modifier.padding(top = 4.dp)) }
    }
}

@Composable
private fun ProviderTile(
    type: AiProviderType,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Exhaustive over the enum, so adding a provider fails to compile until this mapping, the
    // fallback icons and labelRes all gain a branch. QWEN maps to the "alibabacloud" name.
    val iconName = when (type) {
        AiProviderType.GOOGLE -> "google"
        AiProviderType.OPENAI -> "openai"
        AiProviderType.ANTHROPIC -> "anthropic"
        AiProviderType.DEEPSEEK -> "deepseek"
        AiProviderType.ZHIPU -> "zhipu"
        AiProviderType.QWEN -> "alibabacloud"
        AiProviderType.OPENROUTER -> "openrouter"
        AiProviderType.CUSTOM -> "custom"
    }
    // Looks up the provider logo by name; 0 when the drawable is absent
    val resId = remember(iconName) {
        // Keyed on iconName, so the lookup by name runs once per provider rather than on every
        // recomposition.
        context.resources.getIdentifier(iconName, "drawable", context.packageName)
    }

    val shape = RoundedCornerShape(14.dp)
    // Selection changes the fill, the border colour and, further down, the icon tint, text colour
    // and weight together.
    val bg = if (selected) MaterialTheme.colorScheme.primaryContainer
             else MaterialTheme.colorScheme.surfaceContainerHigh
    val border = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    // Clip comes before background and clickable so the fill and the ripple follow the rounded
    // shape. Padding is last, so it sits inside the clickable area.
    Box(
        modifier = modifier
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Falls back to a Material vector icon when the logo drawable was not found.
            if (resId != 0) {
                Icon(
                    painter = painterResource(resId),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
                    else MaterialTheme.colorScheme.onSurface,
                )
            } else {
                // Several providers share a fallback icon, so these icons do not tell providers
                // apart on their own; the label below does.
                val icon: ImageVector = when (type) {
                    AiProviderType.GOOGLE -> Icons.Default.Psychology
                    AiProviderType.OPENAI -> Icons.Default.AutoAwesome
                    AiProviderType.ANTHROPIC -> Icons.Default.Settings
                    AiProviderType.DEEPSEEK -> Icons.Default.Psychology
                    AiProviderType.ZHIPU -> Icons.Default.Tune
                    AiProviderType.QWEN -> Icons.Default.Psychology
                    AiProviderType.OPENROUTER -> Icons.Default.AutoAwesome
                    AiProviderType.CUSTOM -> Icons.Default.Code
                }
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
                    else MaterialTheme.colorScheme.onSurface,
                )
            }
            Text(
                text = stringResource(type.labelRes()),
                color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurface,
                fontSize = 10.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}

/**
 * Maps each provider to its display-name string resource; exhaustive like the icon mappings above.
 */
private fun AiProviderType.labelRes(): Int = when (this) {
    AiProviderType.GOOGLE -> R.string.ai_provider_gemini
    AiProviderType.OPENAI -> R.string.ai_provider_openai
    AiProviderType.ANTHROPIC -> R.string.ai_provider_anthropic
    AiProviderType.DEEPSEEK -> R.string.ai_provider_deepseek
    AiProviderType.ZHIPU -> R.string.ai_provider_zhipu
    AiProviderType.QWEN -> R.string.ai_provider_qwen
    AiProviderType.OPENROUTER -> R.string.ai_provider_openrouter
    AiProviderType.CUSTOM -> R.string.ai_provider_custom
}

/**
 * Draws one advice block: a 40.dp circular badge with the icon on the left and an uppercase title
 * over the body text on the right. The card shape comes from WeatherTheme.shapes and its border
 * uses the outline colour at 40% alpha. The Row aligns to the top, so a long body grows downward
 * while the badge stays level with the title.
 */
@Composable
private fun AdviceCard(
    icon: ImageVector,
    title: String,
    body: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(WeatherTheme.shapes.card)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .border(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
                WeatherTheme.shapes.card,
            )
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = title.uppercase(),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            )
            Text(
                text = body,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Returns the provider's default base URL as held by AiProviderDefaults.
 */
private fun getOfficialBaseUrl(provider: AiProviderType): String {
    return AiProviderDefaults.baseUrl(provider)
}

/**
 * Returns the provider's default model name as held by AiProviderDefaults.
 */
private fun getDefaultModelName(provider: AiProviderType): String {
    return AiProviderDefaults.model(provider)
}

/**
 * Title, the place, the basic conditions of a finished analysis and the run button, which stays
 * disabled without a place and its weather or while a run is going.
 */
@Composable
private fun HeaderItem(onRunAnalysis: () -> Unit, place: Place?, data: WeatherData?, aiState: AiUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.ai_section_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        place?.let { Text(it.displayName, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        aiState.analysisResult?.let { result ->
            val basic = result.basic
            listOf(
                "" to basic.temperature,
                stringResource(R.string.humidity) to basic.humidity,
                stringResource(R.string.wind) to basic.wind,
                stringResource(R.string.pressure) to basic.pressure,
                stringResource(R.string.precipitation) to basic.precipitation,
            ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
                Text(if (label.isEmpty()) value else "$label: $value", fontSize = 14.sp)
            }
            val providerLabel = AiProviderType.entries.firstOrNull { it.name == result.providerName }?.let { stringResource(it.labelRes()) }
            Text(listOfNotNull(providerLabel, result.modelName.ifBlank { null }).joinToString(" · "), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Button(
            onClick = onRunAnalysis,
            enabled = place != null && data != null && !aiState.isRunning,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(if (aiState.isRunning) R.string.ai_running else R.string.ai_run_analysis))
        }
        Text(stringResource(R.string.ai_disclaimer), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The display text of an AiErrorKeys value; any other text is returned as is. */
@Composable
private fun errorText(error: String): String = when (error) {
    AiErrorKeys.MISSING_API_KEY -> stringResource(R.string.ai_error_missing_api_key)
    AiErrorKeys.CONNECTION_FAILED -> stringResource(R.string.ai_error_connection_failed)
    AiErrorKeys.ANALYSIS_FAILED -> stringResource(R.string.ai_error_analysis_failed)
    AiErrorKeys.UNPARSEABLE -> stringResource(R.string.ai_error_unparseable)
    else -> error
}

@Composable
private fun ErrorItem(error: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(WeatherTheme.shapes.card)
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.ai_error_title), color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.Bold)
        Text(errorText(error), color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 14.sp)
    }
}

/** One AdviceCard per non-blank field, in the order of the system prompt's advice keys. */
@Composable
private fun AdviceItems(clothing: String, sun: String, outdoor: String, carWash: String, umbrella: String) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf(
            Triple(Icons.Default.Checkroom, R.string.ai_advice_clothing, clothing),
            Triple(Icons.Default.WbSunny, R.string.ai_advice_sun, sun),
            Triple(Icons.Default.Park, R.string.ai_advice_outdoor, outdoor),
            Triple(Icons.Default.LocalCarWash, R.string.ai_advice_car_wash, carWash),
            Triple(Icons.Default.Umbrella, R.string.ai_advice_umbrella, umbrella),
        ).filter { it.third.isNotBlank() }.forEach { (icon, title, body) ->
            AdviceCard(icon, stringResource(title), body)
        }
    }
}

@Composable
private fun RunningItem(aiState: AiUiState) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(
            if (aiState.retryAttempt > 0) stringResource(R.string.ai_retrying_status, aiState.retryAttempt)
            else stringResource(R.string.ai_streaming_status),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The provider grid, the draft key, base URL and model fields, saving them for the active provider
 * (a blank key keeps the stored one) and the connection test with its result.
 */
@Composable
private fun ProviderSettingsItem(
    activeProvider: AiProviderType,
    onProviderSelected: (AiProviderType) -> Unit,
    onConfigUpdated: (AiProviderType, String, String, String) -> Unit,
    onTestConnection: () -> Unit,
    apiKey: String,
    onApiKeyChange: (String) -> Unit,
    baseUrl: String,
    onBaseUrlChange: (String) -> Unit,
    model: String,
    onModelChange: (String) -> Unit,
    showApiKey: Boolean,
    onShowApiKeyChange: (Boolean) -> Unit,
    aiState: AiUiState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.ai_label_provider), fontWeight = FontWeight.Bold)
        AiProviderType.entries.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { type ->
                    ProviderTile(type, type == activeProvider, { onProviderSelected(type) }, Modifier.weight(1f))
                }
            }
        }
        OutlinedTextField(
            value = apiKey,
            onValueChange = onApiKeyChange,
            label = { Text(stringResource(if (aiState.config.apiKey.isBlank()) R.string.label_api_key else R.string.label_api_key_replace)) },
            visualTransformation = if (showApiKey) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { onShowApiKeyChange(!showApiKey) }) {
                    Icon(if (showApiKey) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null)
                }
            },
            singleLine = true,
            shape = WeatherTheme.shapes.input,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = baseUrl,
            onValueChange = onBaseUrlChange,
            label = { Text(stringResource(R.string.ai_label_base_url)) },
            placeholder = { Text(getOfficialBaseUrl(activeProvider)) },
            supportingText = { Text(stringResource(R.string.ai_base_url_hint)) },
            singleLine = true,
            shape = WeatherTheme.shapes.input,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = model,
            onValueChange = onModelChange,
            label = { Text(stringResource(R.string.ai_label_model)) },
            placeholder = { Text(getDefaultModelName(activeProvider)) },
            supportingText = { Text(stringResource(R.string.ai_model_hint)) },
            singleLine = true,
            shape = WeatherTheme.shapes.input,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { onConfigUpdated(activeProvider, apiKey.ifBlank { aiState.config.apiKey }, baseUrl, model) },
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.btn_save_apply)) }
            OutlinedButton(
                onClick = onTestConnection,
                enabled = !aiState.isTestingConnection,
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.ai_test_connection)) }
        }
        if (aiState.isTestingConnection) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        }
        aiState.testResult?.let { result ->
            Text(
                if (result.isSuccess) stringResource(R.string.ai_test_latency, result.latencyMs)
                else stringResource(R.string.ai_test_failed, errorText(result.errorMessage.orEmpty())),
                color = if (result.isSuccess) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        }
        Text(stringResource(R.string.ai_privacy_guarantee), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
