/*
 * Draws the theme settings column: a dark mode selector, an optional palette style choice, seven
 * palette seed swatches and a pure black switch. Each option is marked selected by comparing its
 * enum value with the matching field of the preferences this instance holds, and each click only
 * forwards that enum value to the matching callback. The effective light or dark choice is
 * resolved before the swatches are built, so every preview uses the same mode. On Android 12 and
 * later a wallpaper-based scheme from the context feeds the system swatch, and the custom swatch's
 * picker is shown or hidden through a MutableState that the caller owns.
 */
package app.evdatix.weather.ui.screens.settings

import android.content.Context
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdatix.weather.R
import app.evdatix.weather.data.local.DarkModePreference
import app.evdatix.weather.data.local.PaletteSeed
import app.evdatix.weather.data.local.PaletteStyle
import app.evdatix.weather.data.local.UserPreferences
import app.evdatix.weather.ui.theme.resolveColorSeed

/**
 * Settings body implemented as a class invoked with a ColumnScope, so it can be
 * passed wherever such content is expected. It keeps no state of its own. Every change is reported
 * through the callbacks, and the current values are read from preferences on each call.
 */
internal class SettingsColumnContent(
    private val preferences: UserPreferences,
    private val context: Context,
    private val onDarkModeChanged: (DarkModePreference) -> Unit,
    private val onPaletteStyleChanged: (PaletteStyle) -> Unit,
    private val onPaletteSeedChanged: (PaletteSeed) -> Unit,
    private val isColorPickerDialogVisible: MutableState<Boolean>,
    private val onPureBlackChanged: (Boolean) -> Unit
) {
    /**
     * Runs as the content lambda of a column. The scope parameter is never read, and all layout
     * happens in a new padded Column. Values come from the preferences object this instance was
     * built with, so a changed choice appears only after the caller supplies preferences that
     * reflect it and this recomposes.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // 18dp padding on every side, with 16dp between sections: header, mode row, palette label,
        // style row, swatches and switch row.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Section header. The icon has no contentDescription, so accessibility services
            // announce only the title text beside it.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Palette,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = stringResource(R.string.settings_dark_mode),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Three segments with weight 1f share the width equally after two 8dp gaps. On a 300dp
            // row each segment gets (300 − 16) / 3 ≈ 94.7dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Exactly one of the three segments is selected because darkMode holds one enum
                // value. The click passes the value on without checking whether it is already
                // chosen, so a repeated tap sends the same value again.
                ModeSegment(
                    icon = Icons.Default.BrightnessAuto,
                    label = stringResource(R.string.mode_system),
                    selected = preferences.darkMode == DarkModePreference.SYSTEM,
                    onClick = { onDarkModeChanged(DarkModePreference.SYSTEM) },
                    modifier = Modifier.weight(1f)
                )
                ModeSegment(
                    icon = Icons.Default.LightMode,
                    label = stringResource(R.string.mode_light),
                    selected = preferences.darkMode == DarkModePreference.LIGHT,
                    onClick = { onDarkModeChanged(DarkModePreference.LIGHT) },
                    modifier = Modifier.weight(1f)
                )
                ModeSegment(
                    icon = Icons.Default.DarkMode,
                    label = stringResource(R.string.mode_dark),
                    selected = preferences.darkMode == DarkModePreference.DARK,
                    onClick = { onDarkModeChanged(DarkModePreference.DARK) },
                    modifier = Modifier.weight(1f)
                )
            }
            // Smaller label in onSurfaceVariant that introduces both the style options and the
            // swatches under it.
            Text(
                text = stringResource(R.string.settings_palette),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The style row is hidden while the system (DYNAMIC) seed is chosen. The stored
            // paletteStyle is kept and still passed to every swatch, so it applies again once a
            // fixed seed is picked.
            if (preferences.paletteSeed != PaletteSeed.DYNAMIC) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    ColorStyleOption(
                        label = stringResource(R.string.color_style_soft),
                        selected = preferences.paletteStyle == PaletteStyle.TONAL_SPOT,
                        onClick = { onPaletteStyleChanged(PaletteStyle.TONAL_SPOT) },
                        modifier = Modifier.weight(1f)
                    )
                    ColorStyleOption(
                        label = stringResource(R.string.color_style_vivid),
                        selected = preferences.paletteStyle == PaletteStyle.FIDELITY,
                        onClick = { onPaletteStyleChanged(PaletteStyle.FIDELITY) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            // Gives the mode that the swatch previews use. SYSTEM reads the device setting through
            // isSystemInDarkTheme, so with that preference a change of the device theme recomposes
            // this and flips the previews.
            val isDarkTheme = when (preferences.darkMode) {
                DarkModePreference.LIGHT -> false
                DarkModePreference.DARK -> true
                DarkModePreference.SYSTEM -> isSystemInDarkTheme()
            }
            // Dynamic colors are only available from Android 12 on
            val previewBaseScheme = remember(context, isDarkTheme) {
                // Below API 31 the result is null, and that null goes to the system swatch as its
                // base scheme. Keying remember on isDarkTheme rebuilds the scheme when the
                // effective mode flips, and otherwise reuses it across recompositions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (isDarkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
                } else null
            }
            // Two swatch rows spaced 12dp apart, with four swatches in the first row and three in
            // the second.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // SpaceBetween puts the first and last swatch at the row edges and splits the rest
                // of the space evenly between them, so the swatches themselves keep their own
                // size.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Only this swatch receives the wallpaper-based base scheme. Its seed color is
                    // still worked out through resolveColorSeed with the custom hex, like every
                    // other swatch.
                    PaletteSwatch(
                        color = resolveColorSeed(PaletteSeed.DYNAMIC, preferences.customColorHex),
                        label = stringResource(R.string.mode_system),
                        baseScheme = previewBaseScheme,
                        isDarkTheme = isDarkTheme,
                        paletteStyle = preferences.paletteStyle,
                        selected = preferences.paletteSeed == PaletteSeed.DYNAMIC,
                        onClick = { onPaletteSeedChanged(PaletteSeed.DYNAMIC) }
                    )
                    // The fixed seeds pass no baseScheme. Each gets its color from
                    // resolveColorSeed with its own enum value, and each receives the same mode
                    // and style as the system swatch.
                    PaletteSwatch(
                        color = resolveColorSeed(PaletteSeed.LAVENDER, preferences.customColorHex),
                        label = stringResource(R.string.palette_lavender),
                        isDarkTheme = isDarkTheme,
                        paletteStyle = preferences.paletteStyle,
                        selected = preferences.paletteSeed == PaletteSeed.LAVENDER,
                        onClick = { onPaletteSeedChanged(PaletteSeed.LAVENDER) }
                    )
                    PaletteSwatch(
                        color = resolveColorSeed(PaletteSeed.MINT, preferences.customColorHex),
                        label = stringResource(R.string.palette_mint),
                        isDarkTheme = isDarkTheme,
                        paletteStyle = preferences.paletteStyle,
                        selected = preferences.paletteSeed == PaletteSeed.MINT,
                        onClick = { onPaletteSeedChanged(PaletteSeed.MINT) }
                    )
                    PaletteSwatch(
                        color = resolveColorSeed(PaletteSeed.MATCHA, preferences.customColorHex),
                        label = stringResource(R.string.palette_matcha),
                        isDarkTheme = isDarkTheme,
                        paletteStyle = preferences.paletteStyle,
                        selected = preferences.paletteSeed == PaletteSeed.MATCHA,
                        onClick = { onPaletteSeedChanged(PaletteSeed.MATCHA) }
                    )
                }
                // Second row. With three items under SpaceBetween its gaps are wider than in the
                // four-item row above, so the columns of the two rows don't line up.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    PaletteSwatch(
                        color = resolveColorSeed(PaletteSeed.MARIGOLD, preferences.customColorHex),
                        label = stringResource(R.string.palette_marigold),
                        isDarkTheme = isDarkTheme,
                        paletteStyle = preferences.paletteStyle,
                        selected = preferences.paletteSeed == PaletteSeed.MARIGOLD,
                        onClick = { onPaletteSeedChanged(PaletteSeed.MARIGOLD) }
                    )
                    PaletteSwatch(
                        color = resolveColorSeed(PaletteSeed.ROSE, preferences.customColorHex),
                        label = stringResource(R.string.palette_rose),
                        isDarkTheme = isDarkTheme,
                        paletteStyle = preferences.paletteStyle,
                        selected = preferences.paletteSeed == PaletteSeed.ROSE,
                        onClick = { onPaletteSeedChanged(PaletteSeed.ROSE) }
                    )
                    // Only this swatch gets a dialog slot. The caller's MutableState goes into
                    // CustomColorPickerContent, so whether the picker shows is stored outside this
                    // class. Selecting CUSTOM through onClick is reported separately through
                    // onPaletteSeedChanged.
                    PaletteSwatch(
                        color = resolveColorSeed(PaletteSeed.CUSTOM, preferences.customColorHex),
                        label = stringResource(R.string.palette_custom),
                        isDarkTheme = isDarkTheme,
                        paletteStyle = preferences.paletteStyle,
                        selected = preferences.paletteSeed == PaletteSeed.CUSTOM,
                        onClick = { onPaletteSeedChanged(PaletteSeed.CUSTOM) },
                        dialog = { CustomColorPickerContent(isColorPickerDialogVisible) }
                    )
                }
            }
            // Label and switch sit at opposite ends of a full-width row, centered vertically.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.settings_pure_black),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                // The switch is controlled. It shows preferences.pureBlack and hands the new value
                // straight to the callback, so it stays in its old position until updated
                // preferences come back in.
                Switch(
                    checked = preferences.pureBlack,
                    onCheckedChange = onPureBlackChanged
                )
            }
        }
    }
}
