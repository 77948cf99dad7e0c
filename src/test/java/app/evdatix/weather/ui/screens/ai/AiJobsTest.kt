/*
 * Runs the launched app through its AI tab and reads back the stored preferences, covering
 * provider choice, provider settings, the connection test and the streamed analysis. stored opens
 * a fresh UserPreferencesRepository on the activity and takes its first emitted value, so each
 * check sees what was written rather than what the screen shows. type and enabled find Compose
 * semantics nodes by their exact text, then climb to the nearest ancestor that carries the needed
 * action. Each test launches its own app, and tearDown closes it.
 */
package app.evdatix.weather.ui.screens.ai

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import app.evdatix.weather.AppHarness
import app.evdatix.weather.data.local.AiProviderConfig
import app.evdatix.weather.data.local.AiProviderType
import app.evdatix.weather.data.local.UserPreferences
import app.evdatix.weather.data.local.UserPreferencesRepository
import app.evdatix.weather.ui.viewmodel.WeatherViewModel
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8-J10 from the app's start: the AI tab with every provider pointed at the AI stand-in. */
@RunWith(RobolectricTestRunner::class)
class AiJobsTest {
    private lateinit var h: AppHarness

    @After
    fun tearDown() = h.close()

    private fun stored(): UserPreferences = runBlocking { UserPreferencesRepository(h.activity).userPreferencesFlow.first() }

    /** Types into the text field whose label is exactly [label]. */
    private fun type(label: String, value: String) {
        h.waitUntil { h.node(label, exact = true) != null }
        // The labelled node itself often lacks SetText, so the walk climbs through parents until
        // one has it; first throws if none does.
        generateSequence(h.node(label, exact = true)) { it.parent }.first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        h.idle()
    }

    /**
     * True only when the text's nearest clickable ancestor exists and is not marked Disabled; a
     * missing node or a missing clickable ancestor both give false.
     */
    private fun enabled(text: String) = h.node(text, exact = true)?.let { n ->
        generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
    }?.let { SemanticsProperties.Disabled !in it.config } == true

    @Test
    fun providerAndItsConfigAreStoredAndShownAgain() {
        h = AppHarness.launch()
        h.tab("AI")
        h.click("Anthropic", exact = true)
        // Picking a provider is stored straight away, before any Save.
        h.waitUntil { stored().activeAiProvider == AiProviderType.ANTHROPIC }
        type("API key", "sk-ant")
        type("Model", "claude-test")
        h.click("Save & apply")
        // Save stores the key, base URL and model together; the expected base URL is the /ai path
        // under stubUrl.
        h.waitUntil { stored().aiProviders[AiProviderType.ANTHROPIC] == AiProviderConfig("sk-ant", "${h.stubUrl}/ai", "claude-test") }
        // Once a key is saved, the key field switches to its keep-blank prompt instead of showing
        // the stored key.
        h.waitForText("New API key (leave blank to keep)")
        h.click("OpenAI", exact = true)
        // Switching provider must take the other provider's model off the screen, and switching
        // back must show it again.
        h.waitUntil { h.node("claude-test") == null }
        h.click("Anthropic", exact = true)
        h.waitForText("claude-test")
    }

    @Test
    fun connectionTestShowsTheLatencyOrTheFailure() {
        // Seeds preferences before launch: that provider is made active, and its existing config
        // is copied with only the key replaced.
        h = AppHarness.launch(prefs = { repo ->
            repo.setActiveAiProvider(AiProviderType.OPENAI)
            val config = repo.userPreferencesFlow.first().aiProviders.getValue(AiProviderType.OPENAI)
            repo.updateAiProviderConfig(AiProviderType.OPENAI, config.copy(apiKey = "sk-test"))
        })
        h.tab("AI")
        h.click("Test connection")
        // With the seeded config the connection succeeds and a latency is shown.
        h.waitForText("Connected in")
        type("Base URL", "${h.stubUrl}/elsewhere")
        h.click("Save & apply")
        h.waitUntil { stored().aiProviders[AiProviderType.OPENAI]?.baseUrl == "${h.stubUrl}/elsewhere" }
        h.click("Test connection")
        // A base URL the server does not serve gives HTTP 404, and that failure replaces the
        // earlier success text.
        h.waitForText("Connection failed: HTTP 404")
        assertNull(h.node("Connected in"))
    }

    @Test
    fun analysisNeedsAKeyThenStreamsAdviceFromTheCurrentWeather() {
        h = AppHarness.launch()
        h.tab("AI")
        // The button gets a longer wait to become enabled before it is clicked.
        h.waitUntil(30000) { enabled("Run AI analysis") }
        h.click("Run AI analysis")
        // With no key stored, the run shows a prompt to set one.
        h.waitForText("Set an API key for this provider first.")

        type("API key", "gm-key")
        // The provider active by default is the one stored under GOOGLE, as the check below shows.
        type("Base URL", "${h.stubUrl}/ai/v1beta")
        h.click("Save & apply")
        h.waitUntil { stored().aiProviders[AiProviderType.GOOGLE]?.apiKey == "gm-key" }
        h.click("Run AI analysis")
        var sawPartial = false
        // Polls until the finished reply shows Humidity; any poll that sees the receiving label
        // and a section title before that line proves advice appeared while streaming.
        h.waitUntil {
            if (h.node("Receiving analysis") != null && h.node("CLOTHING") != null && h.node("Humidity: ") == null) sawPartial = true
            h.node("Humidity: ") != null
        }
        assertTrue("advice showed while the reply streamed", sawPartial)
        // The expected temperature text, one decimal in ROOT locale, is built from the view
        // model's own data, so it matches whatever weather was loaded.
        val current = ViewModelProvider(h.activity)[WeatherViewModel::class.java].uiState.value.weatherData!!.current
        assertNotNull(h.node(String.format(Locale.ROOT, "%.1f°C", current.temperature)))
        // Every section title must appear, and the earlier key prompt must be gone.
        for (title in listOf("CLOTHING", "SUN PROTECTION", "OUTDOOR ACTIVITIES", "CAR WASH", "UMBRELLA")) assertNotNull(title, h.node(title))
        assertNull(h.node("Set an API key"))
    }
}
