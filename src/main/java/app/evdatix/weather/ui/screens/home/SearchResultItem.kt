/*
 * Shows the current search results as a bordered card inside the home list, with one tappable row
 * per place. Each tap first writes an empty string to the shared query state and then reports the
 * chosen place through onPlaceSelected. The caller owns both the query state and the handling of
 * the selection.
 */
package app.evdatix.weather.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.ui.theme.AppColors
import app.evdatix.weather.ui.theme.WeatherTheme
import app.evdatix.weather.ui.viewmodel.WeatherUiState

@Composable
internal fun LazyItemScope.SearchResultItem(

    colors: AppColors,

    uiState: WeatherUiState,

    onPlaceSelected: (Place) -> Unit,

    searchQueryState: MutableState<String>
) {
    // The card is clipped and bordered with the same input shape, so the background and outline
    // share corners, and the 8 dp padding keeps the rows off the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(WeatherTheme.shapes.input)
            .background(colors.cardBg)
            .border(1.dp, colors.borderBase, WeatherTheme.shapes.input)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Rows follow the order of searchResults. With an empty list the card still draws as a
        // bordered box that holds only its padding.
        uiState.searchResults.forEach { place ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(WeatherTheme.shapes.input)
                    .clickable {
                        // Selecting a result clears the search field first
                        searchQueryState.value = ""
                        // The callback runs after the query has been cleared, so the shared search
                        // field is already empty when the selection is handled.
                        onPlaceSelected(place)
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                Text(
                    text = place.displayName,
                    fontSize = 14.sp,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp
                )
            }
        }
    }
}
