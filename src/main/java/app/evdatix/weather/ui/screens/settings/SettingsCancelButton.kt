/*
 * Renders a cancel text button for the settings color picker dialog; a click sets the shared
 * visibility state to false, which hides the dialog.
 */
package app.evdatix.weather.ui.screens.settings

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.evdatix.weather.R

internal class SettingsCancelButton(
    private val isColorPickerDialogVisible: MutableState<Boolean>,
    private val localizedContext: Context,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            isColorPickerDialogVisible.value = false
        }) {
            // The label is read from the passed-in context, so its language follows that context's
            // resources.
            Text(localizedContext.getString(R.string.btn_cancel))
        }
    }
}
