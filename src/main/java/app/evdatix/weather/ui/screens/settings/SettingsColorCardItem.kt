/*
 * Draws the color settings section of the settings list as one full-width card, using the shared
 * card shape and a surfaceContainer background. All seven parameters go unchanged to
 * SettingsColumnContent. That call builds the dark mode, palette style, palette seed, pure black
 * and color picker controls, and this function supplies only the container. The card never reads
 * isColorPickerDialogVisible itself; it only hands that state on.
 */
package app.evdatix.weather.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.evdatix.weather.data.local.DarkModePreference
import app.evdatix.weather.data.local.PaletteSeed
import app.evdatix.weather.data.local.PaletteStyle
import app.evdatix.weather.data.local.UserPreferences
import app.evdatix.weather.ui.theme.AppShapes

@Composable
internal fun LazyItemScope.SettingsColorCardItem(
    preferences: UserPreferences,
    context: Context,
    onDarkModeChanged: (DarkModePreference) -> Unit,
    onPaletteStyleChanged: (PaletteStyle) -> Unit,
    onPaletteSeedChanged: (PaletteSeed) -> Unit,
    isColorPickerDialogVisible: MutableState<Boolean>,
    onPureBlackChanged: (Boolean) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
    ) {
        // SettingsColumnContent is called for its result, and the trailing (this) invokes that
        // result with the Card's ColumnScope, which places the content inside this card.
        SettingsColumnContent(
            preferences = preferences,
            context = context,
            onDarkModeChanged = onDarkModeChanged,
            onPaletteStyleChanged = onPaletteStyleChanged,
            onPaletteSeedChanged = onPaletteSeedChanged,
            isColorPickerDialogVisible = isColorPickerDialogVisible,
            onPureBlackChanged = onPureBlackChanged
        )(this)
    }
}
