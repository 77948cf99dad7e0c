/*
 * Draws one hourly forecast card in a lazy list: a rounded, bordered column with the hour, a
 * condition icon and the temperature. The card's data comes from the class's list at the given
 * index, and colors, locale and unit are fixed when the class is built.
 */
package app.evdatix.weather.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.evdatix.weather.data.local.TemperatureUnit
import app.evdatix.weather.domain.model.HourlyForecast
import app.evdatix.weather.ui.theme.AppColors
import app.evdatix.weather.ui.theme.WeatherTheme

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal class HourlyItemContent(
    private val items: List<HourlyForecast>,
    private val colors: AppColors,
    private val appLocale: Locale,
    private val unit: TemperatureUnit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an out-of-range index throws instead of showing an
        // empty card.
        val hour = items[index]
        // Clip comes before background so the fill follows the rounded shape. The border uses the
        // same shape, and padding comes last so the content sits inside the border.
        Column(
            modifier =
                Modifier
                    .clip(shape = WeatherTheme.shapes.input)
                    .background(color = colors.cardBg)
                    .border(1.dp, colors.borderBase, WeatherTheme.shapes.input)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The hour is shown in the device's time zone; appLocale only affects how it is
            // formatted.
            val time = hour.time.atZone(ZoneId.systemDefault())
            // The HH:mm pattern gives 24-hour time, so 2:05 PM shows as 14:05.
            Text(
                text =
                    time.format(
                        DateTimeFormatter.ofPattern(
                            "HH:mm",
                            appLocale,
                        ),
                    ),
                color = colors.textSecondary,
                fontSize = 12.sp,
            )
            // With no content description, accessibility services treat the icon as decorative.
            Icon(
                imageVector = resolveWeatherIcon(hour.condition),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // The degree sign is added after whatever formatTemperature returns for the chosen
            // unit.
            Text(
                text = "${formatTemperature(hour.temperature, unit)}°",
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
