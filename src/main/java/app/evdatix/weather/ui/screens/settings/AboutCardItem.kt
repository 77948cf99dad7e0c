/*
 * Draws a full-width card with the shared card shape and the theme's surfaceContainer colour. It
 * hands the dialog-open state to SettingsAboutCardContent and never reads or writes that state
 * itself.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.evdatix.weather.ui.theme.AppShapes

@Composable
internal fun LazyItemScope.AboutCardItem(isAboutDialogOpen: MutableState<Boolean>) {
    // The MutableState itself is passed on, not its value, so writes inside the content reach the
    // caller's flag.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
        ),
    ) { SettingsAboutCardContent(isAboutDialogOpen) }
}
