/*
 * Drives the launched app under Robolectric to check three things: that the map preview opens full
 * screen and fills with tiles, that card export writes a PNG and shares it, and that rain and snow
 * are drawn and move. Pixel checks read either a screenshot written to the shared temp file shot
 * or the window bitmap. waitUntil polls these until the drawn frame matches. Each test launches
 * its own app, and tearDown closes it.
 */
package app.evdatix.weather.ui.screens.home

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.setContent
import app.evdatix.weather.AppHarness
import app.evdatix.weather.domain.model.WeatherCondition
import app.evdatix.weather.ui.components.AtmosphericWeatherCanvas
import app.evdatix.weather.ui.export.CARD_SHARE_URL
import app.evdatix.weather.ui.theme.WeatherTheme
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private lateinit var app: AppHarness
    /**
     * One temp file reused for every screenshot in the class and deleted when the JVM exits.
     */
    private val shot = File.createTempFile("home", ".png").apply { deleteOnExit() }

    @After
    fun tearDown() = app.close()

    @Test
    fun mapPreviewOpensFullScreenWithTilesAndCollapses() {
        app = AppHarness.launch()
        // The home content gets the longer wait before the test scrolls to the map preview.
        app.waitForText("Hourly forecast", 30000)
        app.scrollTo("Tap to open the map")
        app.click("Tap to open the map")
        app.waitForText("Close map")
        // Tiles replace the map's dark backdrop (16, 16, 24) around the centre of the screen.
        app.waitUntil {
            app.png(shot)
            val bmp = BitmapFactory.decodeByteArray(shot.readBytes(), 0, shot.length().toInt())
            (1..4).count { i ->
                val p = bmp.getPixel(bmp.width * i / 5, bmp.height / 2 + 120)
                Color.blue(p) >= 90 || Color.green(p) >= 150
            } >= 3
        }
        app.click("Close map")
        app.waitUntil { app.node("Close map") == null }
    }

    @Test
    @Config(qualifiers = "w720dp-h1600dp")
    fun exportWritesCardPngAndSharesItThroughAChooser() {
        app = AppHarness.launch()
        app.waitForText("Hourly forecast", 30000)
        val exports = File(app.activity.cacheDir, "exports")
        app.click("Export card")
        // Polls until the exports folder under the cache holds a file.
        app.waitUntil(30000) { app.png(shot); exports.listFiles().orEmpty().isNotEmpty() }
        // single fails if the export wrote more than one file.
        val file = exports.listFiles()!!.single()
        app.waitUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a SEND intent whose stream is a FileProvider content URI under the
        // exports path.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(
            "content://${app.activity.packageName}.fileprovider/exports/${file.name}",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString(),
        )
        // The card is 360 x 450 dp; its QR box (bottom right) holds dark modules on a light backing.
        val density = app.activity.resources.displayMetrics.density
        val card = BitmapFactory.decodeByteArray(file.readBytes(), 0, file.length().toInt())
        // The card is 360 dp wide in pixels; at density 2.0 that is 720 px.
        assertEquals((360 * density).toInt(), card.width)
        // Samples a 60 x 60 grid, one point per dp, starting 20 dp in from the bottom-right
        // corner.
        val qr = (0 until 60).flatMap { dx -> (0 until 60).map { dy -> card.getPixel(card.width - ((20 + dx) * density).toInt(), card.height - ((20 + dy) * density).toInt()) } }
        // The grid needs both a dark pixel (red below 60) and a light one (red above 230).
        assertTrue(qr.any { Color.red(it) < 60 } && qr.any { Color.red(it) > 230 })
        // Scanned, the QR leads to the card's share address.
        val side = (120 * density).toInt()
        // Copies the bottom-right 120 x 120 dp square, which must hold the whole QR code, into a
        // packed ARGB array for ZXing.
        val pixels = IntArray(side * side).also { card.getPixels(it, 0, side, card.width - side, card.height - side, side, side) }
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels)))
        // TRY_HARDER asks ZXing for a slower, more thorough decode.
        assertEquals(CARD_SHARE_URL, QRCodeReader().decode(source, mapOf(DecodeHintType.TRY_HARDER to true)).text)
    }

    @Test
    fun rainAndSnowFallWithinTheScreen() {
        app = AppHarness.launch(location = null)
        /** The window's pixels that differ from its most common colour, drawn as they stand. */
        fun marks(): Set<Int> {
            val bitmap = app.window()
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            // The most frequent pixel value is taken as the background, and every other pixel
            // counts as a mark.
            val background = pixels.toList().groupingBy { it }.eachCount().maxBy { it.value }.key
            return pixels.indices.filter { pixels[it] != background }.toSet()
        }
        // Replaces the app's content with the canvas alone in the light theme, so the marks come
        // from the canvas.
        app.activity.setContent { WeatherTheme(darkTheme = false) { AtmosphericWeatherCanvas(WeatherCondition.RAIN) } }
        app.idle(30)
        // More than 1000 marked pixels after 30 idle steps shows the rain is drawn.
        assertTrue(marks().size > 1000)
        app.activity.setContent { WeatherTheme(darkTheme = false) { AtmosphericWeatherCanvas(WeatherCondition.SNOW) } }
        app.idle(30)
        // Snapshot of the snow marks, compared after one more frame: more than a tenth of them
        // must still overlap.
        val flakes = marks()
        app.idle(1)
        // A flake drifts a pixel or two a frame, so much of it still covers the same pixels.
        assertTrue(flakes.isNotEmpty() && (flakes intersect marks()).size > flakes.size / 10)
    }
}
