/*
 * Checks that the app starts with the Weather, AI and Settings tabs and that each tab, once
 * clicked, brings up its own screen, identified by one text it shows.
 */
package app.evdatix.weather

import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: AppHarness

    @After
    fun tearDown() = app.close()

    @Test
    fun startShowsThreeTabsAndSwitchesBetweenThem() {
        app = AppHarness.launch()
        // `launch` has already waited until the tree has nodes, so these exact labels can be
        // looked up without a further wait.
        for (label in listOf("Weather", "AI", "Settings")) assertNotNull(app.node(label, exact = true))
        app.waitForText("Search city")
        // `tab` clicks without waiting for the new screen, so each switch is followed by a
        // `waitForText` for a text that only that screen shows.
        app.tab("AI")
        app.waitForText("Provider")
        app.tab("Settings")
        app.waitForText("Language")
        app.tab("Weather")
        app.waitForText("Search city")
    }
}
