/*
 * Drives the Settings tab of the launched app and confirms each choice twice: in the stored
 * preferences, read through a fresh UserPreferencesRepository, and where it matters in the drawn
 * window. The colour checks rebuild the expected scheme with generateColorScheme and compare it
 * with pixels taken beside a segment label. Endpoint editing covers trimming, collapsing and
 * reset, and the update check is run against release feeds that hold newer, equal, empty or
 * unreachable releases. Each test launches its own app, and tearDown closes it.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.evdatix.weather.AppHarness
import app.evdatix.weather.data.local.DarkModePreference
import app.evdatix.weather.data.local.PaletteSeed
import app.evdatix.weather.data.local.PaletteStyle
import app.evdatix.weather.data.local.UserPreferences
import app.evdatix.weather.data.local.UserPreferencesRepository
import app.evdatix.weather.data.update.UpdateChecker
import app.evdatix.weather.ui.theme.generateColorScheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private lateinit var app: AppHarness

    @After
    fun tearDown() = app.close()

    private fun stored(): UserPreferences =
        runBlocking { UserPreferencesRepository(app.activity.applicationContext).userPreferencesFlow.first() }

    /** The window's pixel just left of the exact text [label] (inside its segment), and at the page's edge. */
    private fun pixelsBeside(label: String): Pair<Int, Int> {
        app.idle()
        val bitmap = app.window()
        val bounds = app.node(label, exact = true)!!.boundsInWindow
        val y = bounds.center.y.toInt()
        // Four pixels left of the label falls in the segment's fill, while x 2 sits at the page
        // edge outside any card.
        return bitmap.getPixel(bounds.left.toInt() - 4, y) to bitmap.getPixel(2, y)
    }

    @Test
    fun darkModeSeedStyleAndPureBlackAreStoredAndRecolourTheApp() {
        // Starts in LIGHT mode, so choosing Dark is a visible change.
        app = AppHarness.launch(prefs = { it.setDarkMode(DarkModePreference.LIGHT) }, location = null)
        app.tab("Settings")
        app.click("Dark", exact = true)
        app.click("Rose", exact = true)
        app.click("Vivid", exact = true)
        // The first Switch node is taken as the pure-black toggle, as the stored check below
        // expects, and its OnClick is invoked through semantics.
        app.nodes().first { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch }
            .config[SemanticsActions.OnClick].action!!.invoke()
        app.waitUntil {
            // The Vivid choice is stored as FIDELITY.
            stored().run { darkMode == DarkModePreference.DARK && paletteSeed == PaletteSeed.ROSE && paletteStyle == PaletteStyle.FIDELITY && pureBlack }
        }
        // The selected Dark segment wears Rose/Vivid's dark primary container; the page behind the cards is black.
        val scheme = generateColorScheme(Color(0xFF984061), isDark = true, style = PaletteStyle.FIDELITY)
        // Comparing the pair checks the segment colour and the black page in one step.
        app.waitUntil { pixelsBeside("Dark") == scheme.primaryContainer.toArgb() to Color.Black.toArgb() }
    }

    @Test
    fun confirmedCustomColourIsStoredSelectedAndThemesTheApp() {
        app = AppHarness.launch(prefs = { it.setDarkMode(DarkModePreference.LIGHT) }, location = null)
        app.tab("Settings")
        app.click("Custom colour")
        // Surrounding spaces must be dropped, as the stored value below shows.
        app.setText("HEX", " #FF5722 ")
        app.click("Confirm", exact = true)
        // Confirming stores the hex and switches the seed to CUSTOM.
        app.waitUntil { stored().run { customColorHex == "#FF5722" && paletteSeed == PaletteSeed.CUSTOM } }
        // The Confirm button is gone once the colour is confirmed.
        assertNull(app.node("Confirm", exact = true))
        // Light mode with the TONAL_SPOT style, whose primary container must fill the Light
        // segment.
        val scheme = generateColorScheme(Color(0xFFFF5722), isDark = false, style = PaletteStyle.TONAL_SPOT)
        app.waitUntil { pixelsBeside("Light").first == scheme.primaryContainer.toArgb() }
    }

    @Test
    fun endpointDraftsAreSavedTrimmedAndReset() {
        app = AppHarness.launch(location = null)
        app.tab("Settings")
        app.scrollTo("Edit endpoints")
        app.click("Edit endpoints")
        val weatherUrl = "${app.stubUrl}/weather/compact?v=2"
        // The spaces around the URL must be trimmed before it is stored.
        app.setText("Weather API URL", "  $weatherUrl  ")
        app.setText("User agent (optional)", " Tester/2 ")
        // Picking this geocoding preset stores its fixed URL as the custom geocoding URL.
        app.click("Photon", exact = true)
        app.click("Save & apply")
        app.waitUntil {
            stored().run { weatherApiUrl == weatherUrl && weatherUserAgent == "Tester/2" && customGeocodingUrl == "https://photon.komoot.io/api/" }
        }
        // Saving collapses the panel; reopened, the drafts hold the stored (trimmed) values.
        app.click("Edit endpoints")
        app.waitUntil { app.node(weatherUrl, exact = true) != null && app.node("Tester/2", exact = true) != null }
        app.click("Reset to defaults")
        // Reset empties the user agent and the custom geocoding URL, and changes the weather URL
        // away from the edited one.
        app.waitUntil { stored().run { weatherApiUrl != weatherUrl && weatherUserAgent == "" && customGeocodingUrl == "" } }
        assertNotNull(app.waitForText("Edit endpoints"))
    }

    @Test
    fun updateCheckReportsEachStateOfTheReleaseFeed() {
        // releaseTag sets the tag the release feed returns; v9.9.9 is newer than the installed
        // version.
        app = AppHarness.launch(location = null, releaseTag = "v9.9.9")
        app.tab("Settings")
        app.scrollTo("About")
        app.click("About", exact = true)
        app.click("Check for updates")
        app.waitForText("Version v9.9.9 is available")
        // The release is compared with the installed version, here 2.0.0.
        shadowOf(app.activity.packageManager).getInternalMutablePackageInfo(app.activity.packageName).versionName = "2.0.0"
        // Each pair is a feed tag and its expected message: an equal tag reports up to date, and
        // an empty tag means no release.
        for ((tag, text) in listOf("v2.0.0" to "You have the latest version", "" to "No release published yet")) {
            // A fresh feed server for each tag; feedUrl points at it, and it is stopped after the
            // check.
            val feed = AppHarness.startStubs(tag)
            UpdateChecker.feedUrl = "http://127.0.0.1:${feed.address.port}/releases/latest"
            app.click("Check for updates")
            app.waitForText(text)
            feed.stop(0)
        }
        // Nothing is expected to listen on loopback port 1, so this check fails.
        UpdateChecker.feedUrl = "http://127.0.0.1:1/releases/latest"
        app.click("Check for updates")
        app.waitForText("Update check failed")
        // The failure message replaces the previous result.
        assertEquals(null, app.node("No release published yet"))
    }
}
