/*
 * Renders a map snapshot for a coordinate by working out which Web Mercator tiles cover a
 * width-by-height window centred on it, fetching them with at most four loads at once and painting
 * each at its pixel offset over a dark fill. If no tile loads, it returns null. Separate helpers
 * turn a fixed share link into a QR bitmap, and write any image to a cache PNG before offering it
 * through a share chooser. The two projection helpers give 0..1 world fractions, which buildMosaic
 * multiplies by n for tile indices and by tileSize·2^zoom for pixels.
 */
package app.evdatix.weather.ui.export

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import app.evdatix.weather.data.remote.MapTileClient
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object CardExporter {

    private data class TileRequest(val url: String, val left: Float, val top: Float)

    suspend fun buildMosaic(
        context: Context, latitude: Double, longitude: Double, zoom: Int,
        width: Int, height: Int, tileSize: Double, tileUrlTemplate: String,
    ): ImageBitmap? = withContext(Dispatchers.IO) {
        val n = 1 shl zoom
        val cx = mercatorFractionX(longitude)
        val cy = mercatorFractionY(latitude)
        /**
         * The whole world is this many pixels wide at this zoom. For example, with zoom 2,
         * tileSize 256, width 512 and longitude 0: scale is 1024 and cx is 0.5. The X range is
         * then floor(0.25·4)−1 = 0 to floor(0.75·4)+1 = 4, which gives one spare tile on each
         * side.
         */
        val scale = tileSize * 2.0.pow(zoom)
        var minX = floor((cx - (width / 2.0) / scale) * n).toInt() - 1
        val maxX = floor((cx + (width / 2.0) / scale) * n).toInt() + 1
        var minY = floor((cy - (height / 2.0) / scale) * n).toInt() - 1
        val maxY = floor((cy + (height / 2.0) / scale) * n).toInt() + 1

        val gaode = tileUrlTemplate.contains("autonavi")
        val osm = tileUrlTemplate.contains("openstreetmap")
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out).also { it.drawColor(Color.rgb(16, 16, 24)) }
        val dst = RectF()
        var drawn = 0

        // Fetch tiles in parallel, at most four at a time.
        val requests = buildList {
            var ty = minY
            while (ty <= maxY) {
                // Rows above or below the world are skipped rather than wrapped, because Mercator
                // does not repeat vertically.
                if (ty !in 0 until n) { ty++; continue }
                var tx = minX
                while (tx <= maxX) {
                    add(TileRequest(
                        url = tileUrl(tileUrlTemplate, zoom, tx.mod(n), ty, gaode, osm),
                        left = ((tx / n.toDouble() - cx) * scale + width / 2.0).toFloat(),
                        top = ((ty / n.toDouble() - cy) * scale + height / 2.0).toFloat(),
                    ))
                    tx++
                }
                ty++
            }
        }
        coroutineScope {
            val limit = Semaphore(4)
            val bitmaps = requests.map { request ->
                async {
                    // A failed or throwing fetch becomes null, so one bad tile leaves a gap
                    // instead of aborting the mosaic.
                    limit.withPermit { runCatching { MapTileClient.bitmap(context, request.url) }.getOrNull() }
                }
            }.awaitAll()
            // awaitAll keeps request order, so each bitmap's index matches its TileRequest.
            for ((index, tile) in bitmaps.withIndex()) {
                val request = requests[index]
                if (tile != null) {
                    dst.set(request.left, request.top, request.left + tileSize.toFloat(), request.top + tileSize.toFloat())
                    canvas.drawBitmap(tile.asAndroidBitmap(), null, dst, null)
                    drawn++
                }
            }
        }
        // If no tile could be drawn, return null instead of a blank map.
        if (drawn == 0) { out.recycle(); null } else out.asImageBitmap()
    }

    /**
     * Picks a server subdomain from abs(x + y) to spread load. For example, x = 5, y = 2 gives 7,
     * which maps to "b" in the three-letter scheme, "4" in the 1..4 scheme and "3" otherwise.
     */
    internal fun tileUrl(template: String, zoom: Int, x: Int, y: Int, gaode: Boolean, osm: Boolean): String {
        val s = when {
            osm -> listOf("a", "b", "c")[abs(x + y) % 3]
            gaode -> ((abs(x + y) % 4) + 1).toString()
            else -> (abs(x + y) % 4).toString()
        }
        return template.replace("{z}", zoom.toString()).replace("{x}", x.toString()).replace("{y}", y.toString()).replace("{s}", s)
    }

    fun buildQr(): Bitmap {
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        // The 512 size and margin of one module are requests. The actual matrix width and height
        // are read back from the result.
        val matrix = QRCodeWriter().encode(CARD_SHARE_URL, BarcodeFormat.QR_CODE, 512, 512, hints)
        val w = matrix.width; val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) pixels[y * w + x] = if (matrix.get(x, y)) Color.rgb(23, 21, 30) else Color.WHITE
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    suspend fun saveAndShare(context: Context, image: ImageBitmap, fileName: String): Boolean {
        return try {
            // Exports go to one cache subfolder, and a repeated fileName overwrites the earlier
            // file.
            val out = File(context.cacheDir, "exports").apply { mkdirs() }
            val file = File(out, fileName)
            withContext(Dispatchers.IO) { file.outputStream().use { image.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) } }
            // The authority must match a FileProvider configured for this package. Otherwise this
            // throws, and the catch below reports false.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Setting ClipData as well as EXTRA_STREAM lets the read grant reach whichever app
                // is chosen.
                clipData = ClipData.newRawUri(fileName, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK allows starting the chooser from a non-Activity context.
            context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (t: Throwable) { false }
    }

    internal fun mercatorFractionX(lon: Double) = (lon + 180.0) / 360.0

    internal fun mercatorFractionY(latDeg: Double): Double {
        val latRad = latDeg * Math.PI / 180.0
        // Latitude 0 gives 0.5. Northern latitudes give smaller values, matching tile rows that
        // count down from the top.
        return (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / Math.PI) / 2.0
    }
}

const val CARD_SHARE_URL = "https://weather-card.example/weather"
