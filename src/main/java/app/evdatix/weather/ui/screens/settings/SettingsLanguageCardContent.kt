/*
 * Draws the single tappable language row shown inside the language settings card. An icon and a
 * bold label sit on the left, and the name of the language currently chosen in preferences sits on
 * the right. Tapping anywhere in the row sets isLanguageDialogOpen to true, and this row never
 * sets it back to false. The shown name is resolved from preferences.language to a localized
 * string resource on each composition, so it follows whatever UserPreferences is passed in.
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
import androidx.compose.material.icons.filled.Language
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
import app.evdatix.weather.data.local.AppLanguage
import app.evdatix.weather.data.local.UserPreferences

@Composable
internal fun ColumnScope.SettingsLanguageCardContent(
    isLanguageDialogOpen: MutableState<Boolean>,
    preferences: UserPreferences,
) {
    // clickable comes before padding, so the 18dp padding is part of the touch and ripple area
    // rather than a dead margin around it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { isLanguageDialogOpen.value = true }
            .padding(18.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // SpaceBetween on the outer row keeps this icon-and-label group at the start and the
        // language name at the end.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the text beside the icon already names the row,
            // so accessibility services skip the icon.
            Icon(
                imageVector = Icons.Default.Language,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = stringResource(R.string.settings_language),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The when is an expression with no else branch, so it must cover every AppLanguage value,
        // and adding a language without a string here fails to compile. For example,
        // preferences.language = JA shows the text of R.string.lang_ja.
        val langName = when (preferences.language) {
            AppLanguage.SYSTEM -> stringResource(R.string.lang_system)
            AppLanguage.EN -> stringResource(R.string.lang_en)
            AppLanguage.ZH_HANS -> stringResource(R.string.lang_zh_hans)
            AppLanguage.ZH_HANT -> stringResource(R.string.lang_zh_hant)
            AppLanguage.JA -> stringResource(R.string.lang_ja)
            AppLanguage.KO -> stringResource(R.string.lang_ko)
            AppLanguage.RU -> stringResource(R.string.lang_ru)
            AppLanguage.ES -> stringResource(R.string.lang_es)
        }
        // The primary color and the smaller medium-weight text set the current value apart from
        // the bold 15sp label.
        Text(
            text = langName,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
