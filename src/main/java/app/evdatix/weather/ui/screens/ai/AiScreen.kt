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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.evdatix.weather.R
import app.evdatix.weather.data.ai.AiProviderDefaults
import app.evdatix.weather.data.local.AiProviderType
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
