/*
 * Draws the tappable About row of a settings card: an info icon and bold label on the left, an
 * open-in-new icon on the right. A tap anywhere on the row sets the caller-owned isAboutDialogOpen
 * state to true; nothing here ever sets it back to false, so closing is left to whoever reads that
 * state.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdatix.weather.R

/**
 * The ColumnScope receiver means this can only be called inside a Column's content block, where it
 * adds one full-width Row.
 */
@Composable
internal fun ColumnScope.SettingsAboutCardContent(isAboutDialogOpen: MutableState<Boolean>) {
    // clickable comes before padding, so the whole 18 dp padded area reacts to taps, not just the
    // icons and text.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { isAboutDialogOpen.value = true }.padding(18.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = stringResource(R.string.settings_about),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Both icons have a null contentDescription, so accessibility services read only the label
        // text.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
