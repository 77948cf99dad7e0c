package app.evdatix.weather.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's single preferences store, read and written by UserPreferencesRepository.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Parses a stored palette seed name; a missing or unknown name falls back to DYNAMIC.
 */
fun resolvePaletteSeed(stored: String?): PaletteSeed =
    PaletteSeed.entries.firstOrNull { it.name == stored } ?: PaletteSeed.DYNAMIC
