package app.evdatix.weather

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start for a person: MainActivity under Robolectric with the stubs, writing a PNG of each tab under
 * target/ (README: "Start the app"). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = AppHarness.launch()
        app.waitForText("Hourly forecast", 30000)
        repeat(40) { app.idle(2); Thread.sleep(50) } // map tiles arrive from the stubs
        app.png(File("target/app-weather.png"))
        app.tab("AI")
        app.png(File("target/app-ai.png"))
        app.tab("Settings")
        app.png(File("target/app-settings.png"))
        app.close()
    }
}
