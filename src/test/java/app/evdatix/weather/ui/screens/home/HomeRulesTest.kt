/*
 * Tests home-screen helpers without the full UI: temperature formatting, tile URL building, mosaic
 * assembly in CardExporter, and TileUrlCollector's cache. A com.sun HttpServer on a free loopback
 * port answers every path with the same 4x4 PNG of tileColor. For each request it logs the path,
 * query, User-Agent and Authorization, counts hits per path, and answers 404 for any path that
 * failing accepts. failing is a var, so a test can change the rule partway through. tearDown stops
 * the server and clears DataStore, so a tile key stored by one test does not reach the next.
 */
package app.evdatix.weather.ui.screens.home

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.datastore.preferences.core.edit
import app.evdatix.weather.core.DefaultEndpoints
import app.evdatix.weather.data.local.TemperatureUnit.CELSIUS
import app.evdatix.weather.data.local.TemperatureUnit.FAHRENHEIT
import app.evdatix.weather.data.local.UserPreferencesRepository
import app.evdatix.weather.data.local.dataStore
import app.evdatix.weather.ui.export.CardExporter
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tileColor = Color.rgb(60, 120, 190)
    /**
     * PNG bytes of a solid tile, so any mosaic pixel equal to tileColor came from a fetched tile.
     */
    private val tilePng = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(tileColor) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Requests seen by the tile server: path?query, User-Agent, Authorization. */
    private val requests = CopyOnWriteArrayList<Triple<String, String?, String?>>()
    private val hits = ConcurrentHashMap<String, Int>()
    /**
     * The default rule fails any path containing fail, which the collector test relies on.
     */
    private var failing: (String) -> Boolean = { "fail" in it }
    /**
     * Port 0 lets the system choose a free port, read back into url below; the cached thread pool
     * serves concurrent tile fetches in parallel.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            requests += Triple("$path?${ex.requestURI.query}", ex.requestHeaders.getFirst("User-Agent"), ex.requestHeaders.getFirst("Authorization"))
            hits.merge(path, 1, Int::plus)
            // A length of -1 sends a 404 with no body.
            if (failing(path)) ex.sendResponseHeaders(404, -1)
            else { ex.sendResponseHeaders(200, tilePng.size.toLong()); ex.responseBody.write(tilePng) }
            ex.close()
        }
        executor = Executors.newCachedThreadPool()
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    @After
    fun tearDown() {
        server.stop(0)
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @Test
    fun formatTemperatureRoundsAndConvertsStoredCelsius() {
        // Rounds to the nearest whole degree: 21.6 C gives 22, and in Fahrenheit 21.6 × 9/5 + 32 =
        // 70.88 gives 71.
        assertEquals("22", formatTemperature(21.6, CELSIUS))
        assertEquals("71", formatTemperature(21.6, FAHRENHEIT))
        assertEquals("32", formatTemperature(0.0, FAHRENHEIT))
        assertEquals("-40", formatTemperature(-40.0, FAHRENHEIT))
        // -0.4 rounds to 0 with no minus sign, and null shows --.
        assertEquals("0", formatTemperature(-0.4, CELSIUS))
        assertEquals("--", formatTemperature(null, FAHRENHEIT))
    }

    @Test
    fun tileUrlTakesSubdomainFromXPlusYPerProvider() {
        // The two provider flags are derived from the template text itself.
        fun url(template: String, x: Int, y: Int) =
            CardExporter.tileUrl(template, 3, x, y, "autonavi" in template, "openstreetmap" in template)
        val osm = "https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png"
        // Zoom 3, x 4 and y 5 fill the path, and this tile uses subdomain a.
        assertEquals("https://a.tile.openstreetmap.org/3/4/5.png", url(osm, 4, 5))
        assertTrue(url(DefaultEndpoints.TILE_GAODE, 4, 5).startsWith("https://webst02.is.autonavi.com/"))
        // With x 4 and y 5 the host is mt1, and x, y and z go into the query.
        assertEquals("https://mt1.google.com/vt/lyrs=y&x=4&y=5&z=3", url(DefaultEndpoints.TILE_GOOGLE, 4, 5))
    }

    @Test
    fun mosaicLeavesAFailedTileDarkAndSendsTheTileKeyAndUserAgent() = runBlocking {
        UserPreferencesRepository(app).apply { setMapTileApiKey("k1"); setMapTileUserAgent("TileTest/2") }
        // Only tile x 1, y 0 fails; its path starts with subdomain digit (1 + 0) mod 4 = 1.
        failing = { it == "/1/1/1/0.png" }
        // Zoom 1 around 0,0 on 512x512: tile (x, 0) covers columns x*256 until x*256+256 of the top half.
        val template = "$url/{s}/{z}/{x}/{y}.png?key={key}"
        val mosaic = CardExporter.buildMosaic(app, 0.0, 0.0, 1, 512, 512, 256.0, template)!!.asAndroidBitmap()
        assertEquals(tileColor, mosaic.getPixel(100, 100))
        // The failed tile's area keeps the dark backdrop, while the tiles at 100,100 and 384,400
        // are filled.
        assertEquals(Color.rgb(16, 16, 24), mosaic.getPixel(384, 100))
        assertEquals(tileColor, mosaic.getPixel(384, 400))
        for ((request, agent, auth) in requests) {
            // Every logged request must carry key k1 in its query; the four digits are subdomain,
            // zoom, x and y.
            val (s, _, x, y) = Regex("""/(\d)/(\d)/(\d)/(\d)\.png\?key=k1""").find(request)!!.destructured
            // The subdomain is (x + y) mod 4, so tile 1,1 uses 2.
            assertEquals((x.toInt() + y.toInt()) % 4, s.toInt())
            assertEquals("TileTest/2", agent)
            assertEquals("Bearer k1", auth)
        }
        // When every tile fails, buildMosaic returns null rather than an all-dark image.
        failing = { true }
        assertNull(CardExporter.buildMosaic(app, 0.0, 0.0, 1, 512, 512, 256.0, template))
    }

    @Test
    fun tileCollectorFetchesEachUrlOnceRetriesFailuresAndTrimsTo200() = runBlocking {
        val cache = mutableStateMapOf<String, ImageBitmap>()
        val inFlight = mutableSetOf<String>()
        // Each URL is emitted as a two-item list of itself, so duplicates within one emission are
        // covered too; coroutineScope returns only after any coroutine launched in this scope has
        // finished.
        suspend fun emit(vararg urls: String) = coroutineScope { TileUrlCollector(cache, inFlight, this, app).also { c -> urls.forEach { c.emit(listOf(it, it)) } } }
        emit("$url/a.png", "$url/fail.png", "$url/a.png")
        // a.png was emitted twice, each time doubled, yet fetched once, and the failed URL is not
        // cached.
        assertEquals(1, hits["/a.png"])
        assertEquals(setOf("$url/a.png"), cache.keys)
        emit("$url/a.png", "$url/fail.png")
        // A second round refetches only the URL that failed, giving two hits for fail.png, and
        // leaves nothing marked in flight.
        assertEquals(1, hits["/a.png"])
        assertEquals(2, hits["/fail.png"])
        assertTrue(inFlight.isEmpty())
        // 256 distinct tiles overflow the cache, which is trimmed back to 200 entries.
        emit(*Array(256) { "$url/t$it.png" })
        assertEquals(200, cache.size)
    }
}
