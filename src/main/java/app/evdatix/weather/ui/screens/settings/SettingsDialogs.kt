/*
 * Holds the settings dialogs and their helpers. CustomColorDialog keeps hue, saturation and value
 * as three float states taken from the initial hex, plus a hex text state. Dragging the ring or
 * square writes the floats, a snapshotFlow echoes each new colour into the text, and typing valid
 * hex writes the floats back, so all three views stay in step. LanguageDialog lists every
 * AppLanguage and closes on a choice; AboutDialog shows fixed texts and renders the UpdateState of
 * an update check. Each dialog is closed through a MutableState flag owned by the caller, and
 * reads its texts from the passed localized context.
 */
package app.evdatix.weather.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdatix.weather.R
import app.evdatix.weather.data.local.AppLanguage
import app.evdatix.weather.data.local.PaletteSeed
import app.evdatix.weather.ui.theme.AppShapes
import app.evdatix.weather.ui.theme.resolveColorSeed
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

/** The colour [text] names, or null when parseColor cannot read it. */
private fun parseHex(text: String): Color? =
    runCatching { Color(android.graphics.Color.parseColor(text.trim())) }.getOrNull()

/**
 * Masks off the alpha byte and prints six upper-case hex digits, zero-padded; e.g. ARGB 0xFF0A64C8
 * gives "#0A64C8".
 */
private fun Color.toHex(): String = "#%06X".format(toArgb() and 0xFFFFFF)

/** Hue (0..360), saturation and value (0..1) of this colour. */
private fun Color.toHsv(): FloatArray {
    // Works from the colour's red, green and blue components: max is the value and delta the
    // spread between the largest and smallest.
    val max = maxOf(red, green, blue)
    val delta = max - minOf(red, green, blue)
    val hue = when {
        delta == 0f -> 0f
        // Kotlin's % keeps the sign of the dividend, so this can be negative; e.g. r = 1, g = 0, b
        // = 0.5 gives 60 · (−0.5) = −30.
        max == red -> 60f * (((green - blue) / delta) % 6f)
        max == green -> 60f * ((blue - red) / delta + 2f)
        else -> 60f * ((red - green) / delta + 4f)
    }
    // A negative hue wraps by adding 360, so −30 becomes 330. Black (max 0) gets saturation 0
    // instead of a division by zero; e.g. r = 1, g = 0.5, b = 0 gives hue 30, saturation 1, value
    // 1.
    return floatArrayOf(if (hue < 0f) hue + 360f else hue, if (max == 0f) 0f else delta / max, max)
}

/**
 * Custom colour picker: a hue ring (its centre previews the pick), a saturation/value square and the
 * hex text, kept in step. Confirm hands the hex to [onConfirm]; Cancel only closes.
 */
@Composable
internal fun CustomColorDialog(
    initialHex: String,
    isColorPickerDialogVisible: MutableState<Boolean>,
    localizedContext: Context,
    onConfirm: (String) -> Unit,
) {
    // Remembered without keys: the starting colour is read once when the dialog enters
    // composition, and later changes to initialHex are ignored while it stays open.
    val hsv = remember { resolveColorSeed(PaletteSeed.CUSTOM, initialHex).toHsv() }
    val hue = remember { mutableFloatStateOf(hsv[0]) }
    val saturation = remember { mutableFloatStateOf(hsv[1]) }
    val value = remember { mutableFloatStateOf(hsv[2]) }
    val hexText = remember { mutableStateOf(initialHex) }
    // Taking % 360 maps a hue of exactly 360 to 0.
    val picked = Color.hsv(hue.floatValue % 360f, saturation.floatValue, value.floatValue)
    // A drag rewrites the hex text; typed text that already names the picked colour stays as typed.
    LaunchedEffect(Unit) {
        // The first emission happens as soon as the dialog opens. Initial text that does not
        // parse, or names a different colour, is replaced at once.
        snapshotFlow { Color.hsv(hue.floatValue % 360f, saturation.floatValue, value.floatValue) }.collect { color ->
            if (parseHex(hexText.value)?.toArgb() != color.toArgb()) hexText.value = color.toHex()
        }
    }
    // Tapping outside the dialog only lowers the flag. Confirm passes the trimmed typed text when
    // it parses, otherwise the picked colour's hex, then lowers the flag; the cancel helper
    // returns a composable that is invoked on the spot.
    AlertDialog(
        onDismissRequest = { isColorPickerDialogVisible.value = false },
        title = { Text(localizedContext.getString(R.string.dialog_custom_color)) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The drag handler receives the hue state it writes; with the key Unit, it is
                // installed once for the dialog's lifetime.
                Canvas(modifier = Modifier.size(200.dp).pointerInput(Unit) { detectHueDrag(hue) }) {
                    val band = 32.dp.toPx()
                    // This radius runs through the middle of the stroke, so the 32 dp band just
                    // fits: 100 − 16 = 84 dp on the 200 dp canvas.
                    val radius = size.minDimension / 2f - band / 2f
                    // Seven stops, at 0, 60 … 300 and then 360 % 360 = 0, make the sweep end on
                    // red again, closing the ring without a seam.
                    val hues = (0..6).map { Color.hsv(it * 60f % 360f, 1f, 1f) }
                    drawCircle(Brush.sweepGradient(hues, center), radius = radius, style = Stroke(band))
                    // cos and sin with y pointing down give a clockwise angle from three o'clock,
                    // the same start and direction as the sweep gradient, so the knob sits on its
                    // own hue.
                    val angle = Math.toRadians(hue.floatValue.toDouble())
                    val knob = center + Offset(cos(angle).toFloat() * radius, sin(angle).toFloat() * radius)
                    drawCircle(Color.White, radius = band / 2f - 3.dp.toPx(), center = knob, style = Stroke(3.dp.toPx()))
                    // The centre preview has radius radius − band, 52 dp here, leaving a gap
                    // inside the ring.
                    drawCircle(picked, radius = radius - band)
                }
                Canvas(
                    modifier = Modifier.fillMaxWidth().height(140.dp)
                        .pointerInput(Unit) { detectSaturationValueDrag(saturation, value) },
                ) {
                    // A white-to-pure-hue gradient makes saturation rise from left to right; the
                    // transparent-to-black overlay makes value fall from top to bottom.
                    drawRect(Brush.horizontalGradient(listOf(Color.White, Color.hsv(hue.floatValue % 360f, 1f, 1f))))
                    drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                    // The marker inverts that mapping; e.g. saturation 0.25 and value 1 put it a
                    // quarter of the way across, on the top edge.
                    val spot = Offset(saturation.floatValue * size.width, (1f - value.floatValue) * size.height)
                    drawCircle(Color.White, radius = 8.dp.toPx(), center = spot, style = Stroke(3.dp.toPx()))
                }
                // Text that does not parse leaves the floats unchanged, so the ring and square
                // keep the last valid colour while the user types.
                OutlinedTextField(
                    value = hexText.value,
                    onValueChange = { text ->
                        hexText.value = text
                        parseHex(text)?.toHsv()?.let { hue.floatValue = it[0]; saturation.floatValue = it[1]; value.floatValue = it[2] }
                    },
                    label = { Text("HEX") },
                    singleLine = true,
                    shape = AppShapes.input,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(if (parseHex(hexText.value) != null) hexText.value.trim() else picked.toHex())
                isColorPickerDialogVisible.value = false
            }) { ConfirmButtonLabel(localizedContext) }
        },
        dismissButton = { SettingsCancelButton(isColorPickerDialogVisible, localizedContext)() },
    )
}

/** String resource naming [language] in the language list. */
internal fun languageLabel(language: AppLanguage): Int = when (language) {
    // The when over the enum is exhaustive, so a new AppLanguage fails to compile until it gets a
    // label here.
    AppLanguage.SYSTEM -> R.string.lang_system
    AppLanguage.EN -> R.string.lang_en
    AppLanguage.ZH_HANS -> R.string.lang_zh_hans
    AppLanguage.ZH_HANT -> R.string.lang_zh_hant
    AppLanguage.JA -> R.string.lang_ja
    AppLanguage.KO -> R.string.lang_ko
    AppLanguage.RU -> R.string.lang_ru
    AppLanguage.ES -> R.string.lang_es
}

/** Every [AppLanguage] as a radio row; choosing one reports it and closes the dialog. */
@Composable
internal fun LanguageDialog(
    current: AppLanguage,
    isLanguageDialogOpen: MutableState<Boolean>,
    localizedContext: Context,
    onLanguageSelected: (AppLanguage) -> Unit,
) {
    AlertDialog(
        onDismissRequest = { isLanguageDialogOpen.value = false },
        title = { Text(localizedContext.getString(R.string.settings_language)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // entries come in declaration order. Picking a row reports the language first,
                // then lowers the flag.
                AppLanguage.entries.forEach { language ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .selectable(selected = language == current, role = Role.RadioButton) {
                                onLanguageSelected(language)
                                isLanguageDialogOpen.value = false
                            }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // With onClick null, the radio takes no taps of its own; the row's
                        // selectable handles them and carries the radio role.
                        RadioButton(selected = language == current, onClick = null)
                        Text(localizedContext.getString(languageLabel(language)), fontSize = 15.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { isLanguageDialogOpen.value = false }) { SettingsDismissLabel(localizedContext) }
        },
    )
}

/**
 * About the app: description, data source and privacy statements, credits, links and the update
 * check with its result.
 */
@Composable
internal fun AboutDialog(isAboutDialogOpen: MutableState<Boolean>, localizedContext: Context) {
    // Remembered inside the dialog, so it starts at Idle each time the caller composes the dialog
    // anew.
    val updateState = remember { mutableStateOf<UpdateState>(UpdateState.Idle) }
    // The check runs in this composition's scope, so a check in progress is cancelled when the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val small = MaterialTheme.colorScheme.onSurfaceVariant
    AlertDialog(
        onDismissRequest = { isAboutDialogOpen.value = false },
        title = { Text(localizedContext.getString(R.string.app_name)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(localizedContext.getString(R.string.app_desc), fontSize = 14.sp)
                Text(localizedContext.getString(R.string.about_datasource_statement), color = small, fontSize = 12.sp)
                Text(localizedContext.getString(R.string.about_privacy_statement), color = small, fontSize = 12.sp)
                // The four credit lines appear in this order, each in the smaller muted style.
                listOf(R.string.credits_ai_support, R.string.credits_gemini, R.string.credits_github, R.string.credits_websites)
                    .forEach { Text(localizedContext.getString(it), color = small, fontSize = 12.sp) }
                Text(
                    listOf(R.string.link_main_site, R.string.link_web_app, R.string.link_short_url)
                        .joinToString("  ·  ") { localizedContext.getString(it) },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button is disabled while the state is Checking, so a second check cannot
                    // start on top of a running one. checkForUpdates receives the installed
                    // versionName, or an empty string when that is null.
                    TextButton(
                        onClick = { scope.launch { checkForUpdates(updateState, localizedContext.packageManager.getPackageInfo(localizedContext.packageName, 0).versionName.orEmpty()) } },
                        enabled = updateState.value != UpdateState.Checking,
                    ) { Text(localizedContext.getString(R.string.check_updates)) }
                    // Renders what checkForUpdates writes: nothing for Idle, a spinner while
                    // checking, and a tappable release tag when an update is available.
                    // runCatching swallows a failure to open that link.
                    when (val state = updateState.value) {
                        UpdateState.Idle -> Unit
                        UpdateState.Checking -> CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        is UpdateState.Available -> Text(
                            text = localizedContext.getString(R.string.update_available, state.tagName),
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            modifier = Modifier.clickable { runCatching { uriHandler.openUri(state.htmlUrl) } },
                        )
                        UpdateState.UpToDate -> Text(localizedContext.getString(R.string.update_latest), fontSize = 13.sp)
                        UpdateState.NoRelease -> Text(localizedContext.getString(R.string.update_none), fontSize = 13.sp)
                        UpdateState.Failed -> Text(
                            localizedContext.getString(R.string.update_failed),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        },
        confirmButton = { AboutDismissButton(isAboutDialogOpen, localizedContext) },
    )
}
