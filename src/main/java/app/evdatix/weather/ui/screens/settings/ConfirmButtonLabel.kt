/*
 * Shows the confirm label, read through the passed context so its text follows that context's
 * locale.
 */
package app.evdatix.weather.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.evdatix.weather.R

@Composable
internal fun RowScope.ConfirmButtonLabel(localizedContext: Context) {
    Text(localizedContext.getString(R.string.btn_confirm))
}
