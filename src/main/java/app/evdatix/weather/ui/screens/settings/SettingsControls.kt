/*
 * Provides the small selectable pieces of the settings appearance card: dark-mode segments,
 * palette-style pills, palette swatches, the edit badge that opens the custom colour dialog, and a
 * scrolling row of preset chips. Each selectable control reports taps through an onClick lambda
 * and exposes the radio button role, while the caller decides which one is selected. Colours come
 * from the current MaterialTheme scheme, except where PaletteSwatch previews the scheme a seed
 * would produce. The edit badge shares a MutableState flag with the screen that shows the dialog,
 * so raising the flag here is what makes the dialog appear.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdatix.weather.R
import app.evdatix.weather.data.local.PaletteStyle
import app.evdatix.weather.ui.theme.AppShapes
import app.evdatix.weather.ui.theme.generateColorScheme

/**
 * One of the three dark-mode choices: icon over label, highlighted with the primary container while
 * selected.
 */
@Composable
internal fun ModeSegment(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Modifier order matters. Clipping before background and selectable keeps the fill and the
    // touch ripple inside the rounded shape, and padding last adds space inside the touch area.
    Column(
        modifier = modifier
            .clip(AppShapes.input)
            .background(if (selected) colors.primaryContainer else colors.surfaceContainerHigh)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Icon and label share one tint, the content colour that matches the chosen background.
        // The icon has no description because the label already names the choice.
        val tint = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Text(text = label, color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A palette style choice (Soft or Vivid) drawn as a pill; the selected one is filled.
 */
@Composable
internal fun ColorStyleOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Uses the same modifier order as ModeSegment; the selected pill turns primary and its text
    // onPrimary.
    Box(
        modifier = modifier
            .clip(AppShapes.pill)
            .background(if (selected) colors.primary else colors.surfaceContainerHigh)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) colors.onPrimary else colors.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A palette seed preview: a disc split into the primary, secondary and tertiary roles of the scheme
 * that seed gives in the current mode and style (or of [baseScheme] when one is given), with its
 * label below. [dialog], when given, is drawn over the disc's corner.
 */
@Composable
internal fun PaletteSwatch(
    color: Color,
    label: String,
    baseScheme: ColorScheme? = null,
    isDarkTheme: Boolean,
    paletteStyle: PaletteStyle,
    selected: Boolean,
    onClick: () -> Unit,
    dialog: (@Composable () -> Unit)? = null,
) {
    // Regenerated only when the seed, dark mode or style changes. It is still computed when
    // baseScheme replaces it.
    val generated = remember(color, isDarkTheme, paletteStyle) {
        generateColorScheme(seedColor = color, isDark = isDarkTheme, style = paletteStyle)
    }
    val scheme = baseScheme ?: generated
    // The selection ring uses the app's current primary, not the swatch's own, so every selected
    // swatch is outlined alike.
    val outline = MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier
            .clip(AppShapes.input)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(modifier = Modifier.size(56.dp)) {
            Canvas(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .border(if (selected) 3.dp else 1.dp, if (selected) outline else scheme.outlineVariant, CircleShape),
            ) {
                // Compose angles start at three o'clock and run clockwise. So 180° to 360° is the
                // top half (primary), 90° to 180° the bottom-left quarter (secondary), and 0° to
                // 90° the bottom-right quarter (tertiary).
                drawArc(scheme.primary, 180f, 180f, useCenter = true)
                drawArc(scheme.secondary, 90f, 90f, useCenter = true)
                drawArc(scheme.tertiary, 0f, 90f, useCenter = true)
                // A centre dot with radius one sixth of the smaller side, about 9.3 dp on the 56
                // dp disc, shows primaryContainer and backs the check mark.
                drawCircle(scheme.primaryContainer, radius = size.minDimension / 6f, center = Offset(size.width / 2f, size.height / 2f))
            }
            if (selected) {
                // The check is tinted onPrimaryContainer so it contrasts with the centre dot it
                // sits on.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center).size(18.dp),
                    tint = scheme.onPrimaryContainer,
                )
            }
            // The optional slot sits in the box's bottom-end corner, overlapping the disc's rim.
            if (dialog != null) {
                Box(modifier = Modifier.align(Alignment.BottomEnd)) { dialog() }
            }
        }
        // The label turns bold while its swatch is selected.
        Text(text = label, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}

/**
 * The custom swatch's edit badge: it opens the custom colour dialog by raising the shared flag.
 */
@Composable
internal fun CustomColorPickerContent(isColorPickerDialogVisible: MutableState<Boolean>) {
    // Only sets the flag to true; the dialog clears the same state when it closes. The click sits
    // before the padding, so the whole 22 dp circle is the touch target.
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = stringResource(R.string.dialog_custom_color),
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary)
            .clickable { isColorPickerDialogVisible.value = true }
            .padding(4.dp),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

/**
 * A scrolling row of preset chips (label to URL); tapping one hands its URL to [onSelect].
 */
@Composable
internal fun PresetRow(presets: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each pair splits into the chip text and the URL passed on tap. Chips keep list order and
        // scroll sideways when they overflow.
        presets.forEach { (label, url) ->
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(AppShapes.pill)
                    .background(MaterialTheme.colorScheme.secondaryContainer)
                    .clickable { onSelect(url) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}
