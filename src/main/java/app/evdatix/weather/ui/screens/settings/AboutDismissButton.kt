/*
 * Draws a text button whose click sets the shared About-dialog open flag to false; its label comes
 * from the passed localized context.
 */
package app.evdatix.weather.ui.screens.settings

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AboutDismissButton(
    isAboutDialogOpen: MutableState<Boolean>,
    localizedContext: Context,
) {
    TextButton(onClick = { isAboutDialogOpen.value = false }) {
        AboutDismissLabel(localizedContext)
    }
}
