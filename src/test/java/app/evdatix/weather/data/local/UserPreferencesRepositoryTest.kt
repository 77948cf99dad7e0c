/*
 * Writes unknown names straight into the DataStore under the preference keys and checks that
 * `userPreferencesFlow` maps each unknown name to that field's own default, while a valid boolean
 * stored next to them is still read.
 */
package app.evdatix.weather.data.local

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserPreferencesRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repository = UserPreferencesRepository(context)

    /**
     * Empties the shared DataStore so that values left from another test cannot reach these reads.
     */
    @Before
    fun clearStore() = runBlocking<Unit> { context.dataStore.edit { it.clear() } }

    @Test
    fun unknownStoredNamesFallBackPerField() = runBlocking {
        context.dataStore.edit {
            // Every enum-backed key gets a name that matches no entry.
            for (key in listOf("dark_mode", "palette_seed", "palette_style", "app_language", "temp_unit", "active_ai_provider")) {
                it[stringPreferencesKey(key)] = "RENAMED"
            }
            // `palette_seed` is then overwritten with a lowercase name, which the assertion also
            // expects to fall back to DYNAMIC.
            it[stringPreferencesKey("palette_seed")] = "rose"
            // A valid value stored alongside the unknown ones must survive, so `pureBlack` reads
            // true.
            it[booleanPreferencesKey("pure_black")] = true
        }
        val prefs = repository.userPreferencesFlow.first()
        assertEquals(
            listOf(DarkModePreference.SYSTEM, PaletteSeed.DYNAMIC, PaletteStyle.TONAL_SPOT, AppLanguage.SYSTEM,
                TemperatureUnit.CELSIUS, AiProviderType.GOOGLE, true),
            listOf(prefs.darkMode, prefs.paletteSeed, prefs.paletteStyle, prefs.language, prefs.temperatureUnit,
                prefs.activeAiProvider, prefs.pureBlack))
    }
}
