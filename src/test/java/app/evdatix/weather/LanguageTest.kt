/*
 * Switches the app to Japanese through Settings and checks that the tab labels, the Settings
 * entries and the weather screen's search hint all re-render in Japanese, driving the screen only
 * through the harness's semantics-tree lookups.
 */
package app.evdatix.weather

import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    private lateinit var app: AppHarness

    @After
    fun tearDown() = app.close()

    @Test
    fun choosingJapaneseInSettingsRelabelsTheTabsAndSettings() {
        app = AppHarness.launch()
        // `tab` throws at once if the label is missing, so this wait keeps the first tab click
        // from racing the first composition.
        app.waitUntil { app.node("Settings", exact = true) != null }
        app.tab("Settings")
        app.click("Language", exact = true)
        app.click("日本語", exact = true)
        // The new locale reaches the screen only after recomposition, so waiting for the Japanese
        // Settings tab comes before any assertion on the other labels.
        app.waitUntil { app.node("設定", exact = true) != null }
        for (label in listOf("天気", "AI", "設定")) assertNotNull(label, app.node(label, exact = true))
        app.waitForText("言語")
        app.tab("天気")
        app.waitForText("都市を検索")
    }
}
