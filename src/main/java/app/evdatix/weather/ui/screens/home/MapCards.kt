/*
 * Renders the home screen's tile map. visibleTiles turns a place, zoom and pan offset into the
 * tile URLs and pixel positions that cover a view. TileMap calls it twice: once inside a
 * snapshotFlow that hands the URL list to TileUrlCollector, and once on every draw to paint
 * whatever bitmaps have reached the shared tile cache. Pan and view size are Compose state, so a
 * drag or a resize both feeds the flow and redraws the canvas. MapPreviewCard shows a fixed
 * zoom-11 map in a tappable card. ExpandedMapOverlay shows a pannable zoom-13 map over the whole
 * screen, and Back or the close button collapses it.
 */
package app.evdatix.weather.ui.screens.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdatix.weather.R
import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.ui.export.CardExporter
import app.evdatix.weather.ui.theme.WeatherTheme
import kotlin.math.floor
import kotlin.math.roundToInt

/** A tile URL and the pixel position of its top-left corner in the view. */
internal data class PlacedTile(val url: String, val left: Float, val top: Float)

/**
 * The tiles covering a view of [width] x [height] px centred on the place (moved by [pan]), with
 * the same projection and URL rule as [CardExporter.buildMosaic].
 */
internal fun visibleTiles(
    place: Place, template: String, zoom: Int, width: Int, height: Int, tileSize: Float, pan: Offset,
): List<PlacedTile> {
    /**
     * n is the number of tiles per side at this zoom, and scale is the world's width in pixels;
     * e.g. zoom 11 with 256 px tiles gives n = 2048 and scale = 524288.
     */
    val n = 1 shl zoom
    val scale = tileSize.toDouble() * n
    /**
     * The Mercator values are used as fractions of the world, so a pixel pan is divided by scale
     * to reach the same unit. Subtracting it moves the view centre opposite the drag, so the map
     * follows the finger.
     */
    val cx = CardExporter.mercatorFractionX(place.longitude) - pan.x / scale
    val cy = CardExporter.mercatorFractionY(place.latitude) - pan.y / scale
    /**
     * Computed once here and passed unchanged into every tileUrl call below.
     */
    val gaode = template.contains("autonavi")
    val osm = template.contains("openstreetmap")
    val tiles = mutableListOf<PlacedTile>()
    /**
     * Rows span half the view height above and below the centre; e.g. cy·n = 500.5 with a 512 px
     * tall view of 256 px tiles covers rows 499 to 501.
     */
    for (ty in floor((cy - height / 2.0 / scale) * n).toInt()..floor((cy + height / 2.0 / scale) * n).toInt()) {
        // Rows outside 0 until n have no tiles and are skipped, so the top or bottom of the view
        // can stay empty.
        if (ty !in 0 until n) continue
        for (tx in floor((cx - width / 2.0 / scale) * n).toInt()..floor((cx + width / 2.0 / scale) * n).toInt()) {
            // tx.mod(n) wraps the column for the URL, so −1 becomes n − 1. The screen position
            // keeps the unwrapped tx, so wrapped tiles land beside the others; e.g. tx = 999 with
            // cx·n = 1000.5 and a 512 px wide view gives left = (999 − 1000.5)·256 + 256 = −128.
            tiles += PlacedTile(
                CardExporter.tileUrl(template, zoom, tx.mod(n), ty, gaode, osm),
                ((tx.toDouble() / n - cx) * scale + width / 2.0).toFloat(),
                ((ty.toDouble() / n - cy) * scale + height / 2.0).toFloat(),
            )
        }
    }
    return tiles
}

/** The provider named under the map, from the template's host. */
@Composable
private fun providerName(template: String): String = when {
    // Checks run in this order, so a template containing more than one of these words gets the
    // first match's name. Any other template shows the text between "://" and the next '/' or '?',
    // or the whole template when it has no "://".
    template.contains("google") -> stringResource(R.string.provider_google_maps)
    template.contains("openstreetmap") -> stringResource(R.string.provider_osm)
    template.contains("autonavi") -> stringResource(R.string.provider_gaode)
    else -> template.substringAfter("://").substringBefore('/').substringBefore('?')
}

/**
 * Draws the tiles around [place]; the visible tile URLs are fed to [TileUrlCollector], which
 * fills the cache this view draws from. Dragging pans the map when [pannable].
 */
@Composable
private fun TileMap(place: Place, template: String, zoom: Int, pannable: Boolean, modifier: Modifier) {
    // The application context, not the activity's, is what the collector receives.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Observable map: when the collector puts a bitmap here, the Canvas that reads it in its draw
    // block redraws.
    val tileCache = remember { mutableStateMapOf<String, ImageBitmap>() }
    // A plain set, not state, so changes to it never trigger a redraw; it lives as long as this
    // composable and is shared with the collector.
    val inFlight = remember { mutableSetOf<String>() }
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Pan resets to zero when the place or template changes, but it is kept across a zoom change.
    var pan by remember(place, template) { mutableStateOf(Offset.Zero) }
    // Tiles are drawn 128 dp wide, so their pixel size, and with it scale, depends on screen
    // density.
    val tileSize = with(LocalDensity.current) { 128.dp.toPx() }
    val accent = WeatherTheme.colors.accentPrimary
    // Keyed on place, template and zoom: a change cancels the running collector and starts a new
    // one. Size and pan are read inside snapshotFlow, so their changes only emit a new URL list,
    // and a pan that leaves the covered tiles unchanged emits an equal list that snapshotFlow
    // drops.
    LaunchedEffect(place, template, zoom) {
        snapshotFlow { visibleTiles(place, template, zoom, size.width, size.height, tileSize, pan).map { it.url } }
            .collect(TileUrlCollector(tileCache, inFlight, scope, context))
    }
    Canvas(
        modifier
            .onSizeChanged { size = it }
            .then(if (pannable) Modifier.pointerInput(Unit) { detectDragGestures { change, drag -> change.consume(); pan += drag } } else Modifier),
    ) {
        // This dark fill shows wherever a tile is missing or not yet loaded.
        drawRect(Color(0xFF101018))
        val side = tileSize.roundToInt()
        // Recomputed on each draw from the same inputs as the flow, so the drawn tiles match the
        // requested URLs; tiles not yet cached are skipped.
        visibleTiles(place, template, zoom, size.width, size.height, tileSize, pan).forEach { tile ->
            tileCache[tile.url]?.let {
                drawImage(it, dstOffset = IntOffset(tile.left.roundToInt(), tile.top.roundToInt()), dstSize = IntSize(side, side))
            }
        }
        // The marker sits at the view centre shifted by the pan, so it stays on the place while
        // the map is dragged.
        val marker = Offset(size.width / 2f + pan.x, size.height / 2f + pan.y)
        // A 9 dp white disc under a 6 dp accent disc leaves a 3 dp white rim.
        drawCircle(Color.White, radius = 9.dp.toPx(), center = marker)
        drawCircle(accent, radius = 6.dp.toPx(), center = marker)
    }
}

/** The map around the place in a card; tapping it asks for the full map. */
@Composable
fun MapPreviewCard(place: Place?, customTileUrl: String?, fallbackTileUrl: String, onMapClick: () -> Unit) {
    val colors = WeatherTheme.colors
    // A null or blank custom URL falls back to the given template.
    val template = customTileUrl?.takeIf { it.isNotBlank() } ?: fallbackTileUrl
    HomeCard(Modifier.clickable(onClick = onMapClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.map_title), color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(providerName(template), color = colors.textSecondary, fontSize = 11.sp)
        }
        // Without a place, the card keeps its header and hint but shows no map.
        if (place != null) {
            // Not pannable, so the whole card remains a single tap target for onMapClick.
            TileMap(place, template, 11, false, Modifier.fillMaxWidth().height(180.dp).clip(WeatherTheme.shapes.input))
        }
        Text(stringResource(R.string.map_tap_hint), color = colors.textSecondary, fontSize = 12.sp)
    }
}

/** The map over the whole screen, pannable; the close button and Back collapse it. */
@Composable
fun ExpandedMapOverlay(place: Place?, customMapTileUrl: String, activeTileUrl: String, onCollapseRequested: () -> Unit) {
    val colors = WeatherTheme.colors
    // Here the custom URL is non-null, and only a blank one falls back.
    val template = customMapTileUrl.ifBlank { activeTileUrl }
    // While this is composed, Back collapses the overlay.
    BackHandler(onBack = onCollapseRequested)
    Box(Modifier.fillMaxSize().background(colors.bgBase)) {
        // Drawn first so the title bar and attribution stay above the map.
        if (place != null) TileMap(place, template, 13, true, Modifier.fillMaxSize())
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp).clip(WeatherTheme.shapes.pill).background(colors.pillBg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the place's name when there is one, otherwise the generic map title.
            Text(
                place?.displayName ?: stringResource(R.string.map_title),
                color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(start = 18.dp),
            )
            IconButton(onClick = onCollapseRequested) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.map_close), tint = colors.textPrimary)
            }
        }
        // The attribution pill in the bottom-end corner names the provider by the same rule as the
        // card.
        Text(
            "${stringResource(R.string.map_data)} · ${providerName(template)}",
            color = colors.textSecondary, fontSize = 11.sp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp).background(colors.pillBg.copy(alpha = 0.8f)).padding(6.dp),
        )
    }
}
