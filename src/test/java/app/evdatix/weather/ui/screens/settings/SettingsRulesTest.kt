/*
 * Checks that syncEndpointDrafts copies stored endpoint settings into the nine draft states only
 * while the editor is collapsed, so edits in an open editor are kept.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.runtime.mutableStateOf
import app.evdatix.weather.data.local.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsRulesTest {

    @Test
    fun syncEndpointDraftsRefreshesOnlyWhileCollapsed() {
        val prefs = UserPreferences(weatherApiUrl = "http://w", customGeocodingUrl = "http://g", mapTileApiKey = "k")
        val open = mutableStateOf(true)
        val drafts = List(9) { mutableStateOf("edit") }
        fun sync() = syncEndpointDrafts(prefs, open, drafts[0], drafts[1], drafts[2], drafts[3], drafts[4],
            drafts[5], drafts[6], drafts[7], drafts[8])
        sync()
        assertEquals(List(9) { "edit" }, drafts.map { it.value })
        open.value = false
        sync()
        // Drafts 0, 3 and 8 take weatherApiUrl, customGeocodingUrl and mapTileApiKey, and every
        // unset field becomes empty.
        assertEquals(listOf("http://w", "", "", "http://g", "", "", "", "", "k"), drafts.map { it.value })
    }
}
