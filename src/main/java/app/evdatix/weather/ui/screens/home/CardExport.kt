package app.evdatix.weather.ui.screens.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.IntSize
import app.evdatix.weather.R
import app.evdatix.weather.data.local.TemperatureUnit
import app.evdatix.weather.ui.export.CardExporter
import app.evdatix.weather.ui.export.CardSnapshot
import app.evdatix.weather.ui.viewmodel.WeatherUiState
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The share card's texts for the shown place and weather, in the language of [context]; null
 * while there is nothing to share.
 */
internal fun buildCardSnapshot(context: Context, uiState: WeatherUiState): CardSnapshot? {
    val place = uiState.place ?: return null
    val current = uiState.weatherData?.current ?: return null
    val locale = context.resources.configuration.locales[0]
    val updated = uiState.weatherData.updatedAt.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm", locale))
    return CardSnapshot(
        conditionIcon = resolveWeatherIcon(current.condition),
        placeName = place.name ?: place.displayName,
        placeMeta = listOfNotNull(place.admin1, place.country).distinct().joinToString(" · "),
        coordsText = context.getString(R.string.label_location_format, place.latitude, place.longitude),
        tempText = formatTemperature(current.temperature, uiState.temperatureUnit),
        unitText = if (uiState.temperatureUnit == TemperatureUnit.CELSIUS) "°C" else "°F",
        conditionText = context.getString(conditionLabelRes(current.condition)),
        updatedText = context.getString(R.string.card_updated, updated),
        humidityLabel = context.getString(R.string.humidity),
        humidityText = metric(current.humidity, "%.0f%%"),
        windLabel = context.getString(R.string.wind),
        windText = metric(current.windSpeed, "%.1f m/s"),
        pressureLabel = context.getString(R.string.pressure),
        pressureText = metric(current.pressure, "%.0f hPa"),
        scanHint = context.getString(R.string.card_scan_hint),
        copyright = context.getString(R.string.card_copyright),
    )
}

/** Export from the labelled button of the wide layout. */
fun exportCardWide(
    uiState: WeatherUiState, coroutineScope: CoroutineScope, isExporting: MutableState<Boolean>, context: Context,
    customMapTileUrl: String, captureLayer: GraphicsLayer, cardMosaic: MutableState<ImageBitmap?>, captureTick: MutableIntState,
) = exportCard(uiState, coroutineScope, isExporting, context, customMapTileUrl, captureLayer, cardMosaic, captureTick)

/** Export from the icon button of the compact layout. */
fun exportCardCompact(
    uiState: WeatherUiState, coroutineScope: CoroutineScope, isExporting: MutableState<Boolean>, context: Context,
    customMapTileUrl: String, captureLayer: GraphicsLayer, cardMosaic: MutableState<ImageBitmap?>, captureTick: MutableIntState,
) = exportCard(uiState, coroutineScope, isExporting, context, customMapTileUrl, captureLayer, cardMosaic, captureTick)

/**
 * Builds the map mosaic of the place as the card's hero image, lets the off-screen [ShareCard]
 * (drawn by HomeScreen into [captureLayer]) recompose and draw with it by bumping [captureTick],
 * then saves the captured card as a PNG and opens the share chooser. Any failure shows
 * export_toast_failed.
 */
private fun exportCard(
    uiState: WeatherUiState, coroutineScope: CoroutineScope, isExporting: MutableState<Boolean>, context: Context,
    customMapTileUrl: String, captureLayer: GraphicsLayer, cardMosaic: MutableState<ImageBitmap?>, captureTick: MutableIntState,
) {
    val place = uiState.place
    if (isExporting.value) return
    if (place == null || uiState.weatherData == null) {
        Toast.makeText(context, R.string.export_toast_failed, Toast.LENGTH_SHORT).show()
        return
    }
    isExporting.value = true
    coroutineScope.launch {
        val shared = runCatching {
            cardMosaic.value = CardExporter.buildMosaic(
                context, place.latitude, place.longitude, 12, 720, 504, 256.0,
                customMapTileUrl.ifBlank { uiState.activeTileUrl },
            )
            captureTick.intValue++
            // Composition, layout and drawing of the card into the layer take a frame or two; the
            // first export also waits (up to about a second) for the layer's first recording.
            repeat(2) { withFrameNanos { } }
            repeat(60) { if (captureLayer.size == IntSize.Zero) withFrameNanos { } }
            CardExporter.saveAndShare(context, captureLayer.toImageBitmap(), "weather_card_${System.currentTimeMillis()}.png")
        }.getOrDefault(false)
        isExporting.value = false
        if (!shared) Toast.makeText(context, R.string.export_toast_failed, Toast.LENGTH_SHORT).show()
    }
}
