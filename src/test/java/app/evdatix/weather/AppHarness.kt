package app.evdatix.weather

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import app.evdatix.weather.data.local.AiProviderConfig
import app.evdatix.weather.data.local.AiProviderType
import app.evdatix.weather.data.local.UserPreferencesRepository
import app.evdatix.weather.data.local.dataStore
import app.evdatix.weather.data.update.UpdateChecker
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app as a person would meet it: the stubs running in-process, the app's endpoint settings pointed at
 * them, location granted and simulated, then MainActivity under Robolectric. Reads and drives the Compose
 * semantics tree of every window (dialogs included).
 */
class AppHarness private constructor(
    private val controller: ActivityController<MainActivity>,
    private val server: HttpServer,
    val stubUrl: String,
) {
    val activity: MainActivity get() = controller.get()

    companion object {
        fun launch(
            prefs: suspend (UserPreferencesRepository) -> Unit = {},
            location: Pair<Double, Double>? = 59.9139 to 10.7522,
            releaseTag: String = "v9.9.9",
        ): AppHarness {
            // Frames come only as the clock advances (waitUntil/idle), so endless animations can't spin idle() forever.
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            rebindComposeDispatcher()
            val server = startStubs(releaseTag)
            val url = "http://127.0.0.1:${server.address.port}"
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            pointAtStubs(app, url, prefs)
            if (location != null) {
                val manager = app.getSystemService(LocationManager::class.java)
                shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = location.first
                    longitude = location.second
                    accuracy = 5f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
            return AppHarness(Robolectric.buildActivity(MainActivity::class.java).setup(), server, url).apply {
                waitUntil { nodes().isNotEmpty() }
            }
        }

        /**
         * Compose keeps its main-thread dispatcher, bound to the first test's Choreographer, in a static; Robolectric
         * gives each test a new Choreographer, so from the second test on nothing would redraw. Rebind it.
         */
        private fun rebindComposeDispatcher() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
            val choreographer = Choreographer.getInstance()
            ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(dispatcher, "frameClock"), "choreographer", choreographer)
            ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
            ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        }

        /** The stubs live in stubs/ (default package), on the test class path. */
        fun startStubs(releaseTag: String): HttpServer =
            Class.forName("StubServer").getMethod("start", Int::class.java, String::class.java)
                .invoke(null, 0, releaseTag) as HttpServer

        /** What the README's start does by the settings: every outside address points at the stubs. */
        fun pointAtStubs(app: android.content.Context, url: String, prefs: suspend (UserPreferencesRepository) -> Unit) = runBlocking {
            app.dataStore.edit { it.clear() }
            val repo = UserPreferencesRepository(app)
            repo.setWeatherApiUrl("$url/weather/compact")
            repo.setCustomGeocodingUrl("$url/geocoding/search")
            repo.setCustomMapTileUrl("$url/tiles/{z}/{x}/{y}.png")
            for (provider in AiProviderType.entries) {
                val base = when (provider) {
                    AiProviderType.GOOGLE -> "$url/ai/v1beta"
                    AiProviderType.ANTHROPIC -> "$url/ai"
                    else -> "$url/ai/v1"
                }
                repo.updateAiProviderConfig(provider, AiProviderConfig(baseUrl = base))
            }
            UpdateChecker.feedUrl = "$url/releases/latest"
            prefs(repo)
        }
    }

    /** Runs the main looper and a frame at a time until [condition] holds; background work gets real time. */
    fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms; screen:\n${texts()}")
            Thread.sleep(10)
        }
    }

    fun idle(frames: Int = 10) = repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    private fun roots(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every semantics node of every shown window, the newest window (a dialog) first. */
    fun nodes(): List<SemanticsNode> = roots().reversed().flatMap(::composeRoots).flatMap {
        it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    }

    fun textOf(node: SemanticsNode): String = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    fun texts(): String = nodes().map(::textOf).filter { it.isNotBlank() }.joinToString(" | ")

    fun node(text: String, exact: Boolean = false): SemanticsNode? =
        nodes().firstOrNull { n -> textOf(n).let { if (exact) it == text else it.contains(text) } }

    fun waitForText(text: String, timeoutMs: Long = 15000): SemanticsNode {
        var found: SemanticsNode? = null
        waitUntil(timeoutMs) { node(text).also { found = it } != null }
        return found!!
    }

    private fun ancestorWith(node: SemanticsNode, has: (SemanticsNode) -> Boolean): SemanticsNode? {
        var current: SemanticsNode? = node
        while (current != null && !has(current)) current = current.parent
        return current
    }

    fun click(text: String, exact: Boolean = false) {
        waitUntil { node(text, exact) != null }
        val target = ancestorWith(node(text, exact)!!) { SemanticsActions.OnClick in it.config }
            ?: throw AssertionError("nothing clickable holds '$text'")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun setText(text: String, value: String) {
        waitUntil { node(text) != null }
        val field = ancestorWith(node(text)!!) { SemanticsActions.SetText in it.config }
            ?: throw AssertionError("no text field holds '$text'")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Scrolls every scrollable list down, a step at a time, until [text] shows. */
    fun scrollTo(text: String, steps: Int = 40) {
        repeat(steps) {
            if (node(text) != null) return
            nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach {
                it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 400f)
            }
            idle(3)
        }
        waitForText(text, 2000)
    }

    /** Clicks the bottom-navigation tab labelled [label]. */
    fun tab(label: String) {
        val tab = nodes().firstOrNull { n ->
            textOf(n) == label && ancestorWith(n) { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab } != null
        } ?: throw AssertionError("no tab '$label' in ${texts()}")
        ancestorWith(tab) { SemanticsActions.OnClick in it.config }!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The activity's window as it is drawn now, with no frame run first. */
    fun window(): Bitmap {
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Draws the activity's window into a PNG. */
    fun png(file: File) {
        idle()
        file.parentFile?.mkdirs()
        file.outputStream().use { window().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        controller.pause().stop().destroy()
        idle() // drains Compose's main dispatcher, which is shared by the next test in this JVM
        server.stop(0)
    }
}
