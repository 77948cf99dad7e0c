/*
 * Wraps the language settings row in a full-width card that uses the shared card shape and a
 * surfaceContainer background. Both parameters pass straight through. The Card's content lambda
 * supplies the ColumnScope receiver that SettingsLanguageCardContent requires.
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
import app.evdatix.weather.data.local.UserPreferences
import app.evdatix.weather.ui.theme.AppShapes

@Composable
internal fun LazyItemScope.SettingsLanguageCardItem(
    isLanguageDialogOpen: MutableState<Boolean>,
    preferences: UserPreferences,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
    ) {
        SettingsLanguageCardContent(
            isLanguageDialogOpen = isLanguageDialogOpen,
            preferences = preferences
        )
    }
}
