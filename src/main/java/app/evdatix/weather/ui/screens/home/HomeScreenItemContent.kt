/*
 * Draws the home screen's control bar as one full-width row: a search field, an export button, a
 * locate button and a temperature unit toggle. The search text is held in the caller's searchQuery
 * state, and each edit is written there before onSearchQueryChanged is called, so the field shows
 * what was typed. Both export variants pass the same shared state (isExporting, cardMosaic,
 * captureTick, captureLayer) to exportCardWide or exportCardCompact. The only difference is how
 * the button looks. The locate and unit buttons just call the caller's callbacks.
 */
package app.evdatix.weather.ui.screens.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdatix.weather.R
import app.evdatix.weather.data.local.TemperatureUnit
import app.evdatix.weather.ui.motion.bounceClickable
import app.evdatix.weather.ui.theme.AppColors
import app.evdatix.weather.ui.theme.WeatherTheme
import app.evdatix.weather.ui.viewmodel.WeatherUiState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every value that must outlive recomposition comes from the caller's
 * MutableState parameters. The row gives the text field weight(1f), so the buttons are measured
 * first and the field takes whatever width is left.
 */
@Composable
fun LazyItemScope.HomeScreenItemContent(
    colors: AppColors,
    onSearchQueryChanged: (String) -> Unit,
    isWideScreen: Boolean,
    uiState: WeatherUiState,
    coroutineScope: CoroutineScope,
    context: Context,
    customMapTileUrl: String,
    captureLayer: GraphicsLayer,
    onLocateClicked: () -> Unit,
    onUnitToggleClicked: () -> Unit,
    searchQuery: MutableState<String>,
    isExporting: MutableState<Boolean>,
    cardMosaic: MutableState<ImageBitmap?>,
    captureTick: MutableIntState
) {
    // Control bar: search, export, locate and unit toggle
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // 1. Search Entry Box
        TextField(
            value = searchQuery.value,
            onValueChange = {
                searchQuery.value = it
                onSearchQueryChanged(it)
            },
            placeholder = { SearchPlaceholderComposable(colors) },
            leadingIcon = { SearchLeadingIconComposable(colors) },
            trailingIcon = { SearchTrailingIconComposable(searchQuery, onSearchQueryChanged, colors) },
            singleLine = true,
            modifier = Modifier
                .weight(1f)
                .clip(WeatherTheme.shapes.pill)
                .border(1.dp, colors.borderBase, WeatherTheme.shapes.pill),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = colors.pillBg,
                unfocusedContainerColor = colors.pillBg,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            )
        )

        // 2. Capture Button (Wide Layout)
        if (isWideScreen) {
            // Clip comes before background and border, so the fill stays inside the pill.
            // bounceClickable comes before padding, so the 14dp and 12dp padding counts as part of
            // the tap target.
            Box(
                modifier = Modifier
                    .clip(WeatherTheme.shapes.pill)
                    .background(colors.pillBg)
                    .border(1.dp, colors.borderBase, WeatherTheme.shapes.pill)
                    .bounceClickable(onClick = { exportCardWide(uiState, coroutineScope, isExporting, context, customMapTileUrl, captureLayer, cardMosaic, captureTick) })
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // The pill's width is this row's content plus the horizontal padding, so a longer
                // export label makes the search field narrower.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Reading isExporting.value here makes this button recompose whenever any code
                    // writes that state, swapping spinner and camera icon.
                    if (isExporting.value) {
                        // This is an indeterminate spinner. It is 18dp, the same as the camera
                        // icon below, so swapping the two does not move the label.
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
                    } else {
                        // The content description is null, so only the label text next to it is
                        // announced by accessibility services.
                        Icon(Icons.Default.PhotoCamera, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
                    }
                    // Sets a fixed 6dp gap between the icon or spinner and the label.
                    Spacer(modifier = Modifier.width(6.dp))
                    // With maxLines = 1 the label never wraps, so the pill height stays the same
                    // as the neighbouring buttons.
                    Text(stringResource(R.string.action_export_card), color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        } else {
            // 2b. Capture Button (Compact Layout)
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(colors.pillBg)
                    .border(1.dp, colors.borderBase, CircleShape)
                    .bounceClickable(onClick = { exportCardCompact(uiState, coroutineScope, isExporting, context, customMapTileUrl, captureLayer, cardMosaic, captureTick) }),
                contentAlignment = Alignment.Center
            ) {
                // The compact variant is a fixed 46dp circle holding only an icon, so the search
                // field gets more width on narrow screens.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // This uses the same isExporting check as the wide variant, so both layouts
                    // show progress the same way.
                    if (isExporting.value) {
                        // The spinner is 18dp while the idle icon is 20dp. The Box is fixed at
                        // 46dp and centres its content, so the size change does not shift the row.
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
                    } else {
                        // This icon is 20dp, matching the locate icon next to it.
                        Icon(Icons.Default.PhotoCamera, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }

        // 3. Locate Button
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(colors.pillBg)
                .border(1.dp, colors.borderBase, CircleShape)
                .bounceClickable(onClick = onLocateClicked),
            contentAlignment = Alignment.Center
        ) {
            // This button only calls onLocateClicked; whatever locating does happens in the
            // caller.
            Icon(Icons.Default.MyLocation, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
        }

        // 4. Unit Toggle Button
        Box(
            modifier = Modifier
                .clip(WeatherTheme.shapes.pill)
                .background(colors.pillBg)
                .border(1.dp, colors.borderBase, WeatherTheme.shapes.pill)
                .bounceClickable(onClick = onUnitToggleClicked)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // Only CELSIUS shows "°C". Every other TemperatureUnit value falls through to "°F".
            val unitText = if (uiState.temperatureUnit == TemperatureUnit.CELSIUS) "°C" else "°F"
            // The pill takes its width from this text plus 14dp of padding on each side, so both
            // unit labels give nearly the same width.
            Text(unitText, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
