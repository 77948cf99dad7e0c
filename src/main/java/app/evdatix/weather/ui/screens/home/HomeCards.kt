/*
 * Turns weather values into display text and icons, and draws the Weather tab's cards with
 * Compose. The cards here and buildCardSnapshot for the share card call the same helpers
 * (formatTemperature, metric, resolveWeatherIcon, conditionLabelRes), so the screen and the
 * exported card show identical text. Every section is framed by HomeCard and takes its colors from
 * WeatherTheme. Sections that format times or weekdays take their locale from appLocale.
 * HourlyForecastSection builds its lazy row from helper objects and keys each item by the hour's
 * time through HourlyTimeKey.
 */
package app.evdatix.weather.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.Dehaze
import androidx.compose.material.icons.filled.FilterDrama
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.Umbrella
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbCloudy
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdatix.weather.R
import app.evdatix.weather.data.local.TemperatureUnit
import app.evdatix.weather.domain.model.DailyForecast
import app.evdatix.weather.domain.model.HourlyForecast
import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.domain.model.WeatherCondition
import app.evdatix.weather.domain.model.WeatherData
import app.evdatix.weather.ui.theme.AppColors
import app.evdatix.weather.ui.theme.WeatherTheme
import app.evdatix.weather.ui.viewmodel.WeatherErrorType
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.jvm.functions.Function1
import kotlin.math.roundToInt

/**
 * Whole degrees in the given unit; temperatures arrive in Celsius and are converted for
 * Fahrenheit. A missing value reads "--". The caller appends the degree sign.
 */
fun formatTemperature(temperature: Double?, unit: TemperatureUnit): String {
    // A missing reading becomes "--". Callers still add the degree sign, so the hero then reads
    // "--°".
    if (temperature == null) return "--"
    // Converts Celsius to Fahrenheit. For example, 21.7 °C becomes 21.7 * 9 / 5 + 32 = 71.06. For
    // Celsius the value passes through unchanged.
    val value = if (unit == TemperatureUnit.FAHRENHEIT) temperature * 9.0 / 5.0 + 32.0 else temperature
    // roundToInt rounds to the nearest whole degree, so 71.06 gives "71" and 21.5 gives "22". A
    // NaN input makes roundToInt throw.
    return value.roundToInt().toString()
}

/** The icon drawn for a condition, in lists, the hero and the share card. */
fun resolveWeatherIcon(condition: WeatherCondition): ImageVector = when (condition) {
    // Neither this when nor the one in conditionLabelRes has an else branch. A new
    // WeatherCondition value therefore stops compilation until both mappings get a branch.
    WeatherCondition.CLEAR_DAY -> Icons.Default.WbSunny
    WeatherCondition.CLEAR_NIGHT -> Icons.Default.NightsStay
    WeatherCondition.PARTLY_CLOUDY_DAY -> Icons.Default.WbCloudy
    WeatherCondition.PARTLY_CLOUDY_NIGHT -> Icons.Default.FilterDrama
    WeatherCondition.CLOUDY -> Icons.Default.Cloud
    WeatherCondition.RAIN -> Icons.Default.Umbrella
    WeatherCondition.THUNDERSTORM -> Icons.Default.Thunderstorm
    WeatherCondition.SNOW -> Icons.Default.AcUnit
    // SLEET and HAIL share one icon. Only their labels from conditionLabelRes tell them apart.
    WeatherCondition.SLEET, WeatherCondition.HAIL -> Icons.Default.Grain
    WeatherCondition.FOG -> Icons.Default.Dehaze
}

/** The wx_* string naming a condition. */
internal fun conditionLabelRes(condition: WeatherCondition): Int = when (condition) {
    // Every condition has its own label, including the pair that shares an icon above.
    WeatherCondition.CLEAR_DAY -> R.string.wx_clear_day
    WeatherCondition.CLEAR_NIGHT -> R.string.wx_clear_night
    WeatherCondition.PARTLY_CLOUDY_DAY -> R.string.wx_partly_day
    WeatherCondition.PARTLY_CLOUDY_NIGHT -> R.string.wx_partly_night
    WeatherCondition.CLOUDY -> R.string.wx_cloudy
    WeatherCondition.RAIN -> R.string.wx_rain
    WeatherCondition.THUNDERSTORM -> R.string.wx_thunder
    WeatherCondition.SNOW -> R.string.wx_snow
    WeatherCondition.SLEET -> R.string.wx_sleet
    WeatherCondition.HAIL -> R.string.wx_hail
    WeatherCondition.FOG -> R.string.wx_fog
}

/** Measurement text with its unit, or "--" when absent. */
internal fun metric(value: Double?, pattern: String): String =
    value?.let { String.format(Locale.US, pattern, it) } ?: "--"

/** The locale of the (possibly localized) composition context, for dates and times. */
@Composable
internal fun appLocale(): Locale = LocalContext.current.resources.configuration.locales[0]

/** Card frame shared by the home sections. */
@Composable
internal fun HomeCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Colors are read once from the theme and reused for the background and the border.
    val colors = WeatherTheme.colors
    // Modifier order matters here. The clip comes before the background so the fill follows the
    // card shape. The border uses the same shape. Padding comes last, so the content sits 18 dp
    // inside the border instead of the border being inset.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(WeatherTheme.shapes.card)
            .background(colors.cardBg)
            .border(1.dp, colors.borderBase, WeatherTheme.shapes.card)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * Bold heading used by the hourly and daily sections.
 */
@Composable
private fun SectionTitle(text: String) =
    Text(text, color = WeatherTheme.colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)

/**
 * Single-line hint, so a long translation is cut off instead of growing the search field.
 */
@Composable
fun SearchPlaceholderComposable(colors: AppColors) {
    Text(stringResource(R.string.search_hint), color = colors.textSecondary, fontSize = 14.sp, maxLines = 1)
}

/**
 * Decorative only, so it has no content description.
 */
@Composable
fun SearchLeadingIconComposable(colors: AppColors) {
    Icon(Icons.Default.Search, contentDescription = null, tint = colors.textSecondary)
}

/** Clears the query (and the results through the callback) while there is text to clear. */
@Composable
fun SearchTrailingIconComposable(
    searchQuery: MutableState<String>,
    onSearchQueryChanged: (String) -> Unit,
    colors: AppColors,
) {
    // The close button is composed only while the field holds text, so an empty field shows no
    // trailing icon.
    if (searchQuery.value.isNotEmpty()) {
        // Clears the local field state and also reports the empty query upward. The two are
        // separate states, so clearing only one would leave the field and the results out of step.
        IconButton(onClick = {
            searchQuery.value = ""
            onSearchQueryChanged("")
        }) {
            Icon(Icons.Default.Close, contentDescription = null, tint = colors.textSecondary)
        }
    }
}

/** Current conditions of the place: name, temperature, condition and the four measurements. */
@Composable
fun HeroWeatherCard(place: Place?, weather: WeatherData, unit: TemperatureUnit) {
    val colors = WeatherTheme.colors
    val current = weather.current
    // The time is formatted in the device's default zone as a 24-hour "HH:mm" in the app locale,
    // for example "14:05".
    val updated = weather.updatedAt.atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("HH:mm", appLocale()))
    HomeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The location icon appears only when the place is known and marked as the current
            // location. A null place skips it.
            if (place?.isCurrentLocation == true) {
                Icon(Icons.Default.MyLocation, stringResource(R.string.my_location), Modifier.size(16.dp), tint = colors.accentPrimary)
                Spacer(Modifier.width(6.dp))
            }
            // With no place, the title falls back to the my_location text. weight(1f) lets the
            // name take the width left after the optional icon.
            Text(
                place?.displayName ?: stringResource(R.string.my_location),
                color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The temperature is whole degrees with a degree sign and no unit letter, for example
            // "71°".
            Text("${formatTemperature(current.temperature, unit)}°", color = colors.textPrimary, fontSize = 64.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                // No content description, because the condition label directly below already names
                // it.
                Icon(resolveWeatherIcon(current.condition), null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
                Text(stringResource(conditionLabelRes(current.condition)), color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // metric formats with Locale.US, so the decimal point is always a dot. For example,
            // humidity 63.4 gives "63%" and wind 4.26 gives "4.3 m/s".
            HeroMetric(Icons.Default.WaterDrop, stringResource(R.string.humidity), metric(current.humidity, "%.0f%%"), Modifier.weight(1f))
            HeroMetric(Icons.Default.Air, stringResource(R.string.wind), metric(current.windSpeed, "%.1f m/s"), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Pressure 1013.6 gives "1014 hPa", and precipitation 0.25 gives "0.3 mm". Both
            // weights are 1f, so each pill takes half the row.
            HeroMetric(Icons.Default.Compress, stringResource(R.string.pressure), metric(current.pressure, "%.0f hPa"), Modifier.weight(1f))
            HeroMetric(Icons.Default.Umbrella, stringResource(R.string.precipitation), metric(current.precipitation, "%.1f mm"), Modifier.weight(1f))
        }
        // Shows the time formatted above, for example "14:05", through the updated_at string.
        Text(stringResource(R.string.updated_at, updated), color = colors.textSecondary, fontSize = 11.sp)
    }
}

/**
 * A pill with a small icon beside a label stacked over a bold value. Each text keeps to one line.
 */
@Composable
private fun HeroMetric(icon: ImageVector, label: String, value: String, modifier: Modifier) {
    val colors = WeatherTheme.colors
    Row(
        modifier = modifier.clip(WeatherTheme.shapes.input).background(colors.pillBg).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = colors.accentPrimary)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(label, color = colors.textSecondary, fontSize = 11.sp, maxLines = 1)
            Text(value, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/** The phone's time beside the place's local time. */
@Composable
fun CompactClockStrip(deviceTimeText: String, localTimeText: String) {
    // Both pills have weight 1f, so the device time and the local time each get half the width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ClockPill(stringResource(R.string.device_time), deviceTimeText, Modifier.weight(1f))
        ClockPill(stringResource(R.string.local_time), localTimeText, Modifier.weight(1f))
    }
}

@Composable
private fun ClockPill(label: String, time: String, modifier: Modifier) {
    val colors = WeatherTheme.colors
    Row(
        modifier = modifier
            .clip(WeatherTheme.shapes.pill)
            .background(colors.pillBg)
            .border(1.dp, colors.borderBase, WeatherTheme.shapes.pill)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the remaining width, which pushes the time to the pill's trailing edge.
        Text(label, color = colors.textSecondary, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
        Text(time, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** Keys each hour by its time, so the row keeps its items when the list refreshes. */
private object HourlyTimeKey : Function1<Any?, Any?> {
    /**
     * Any argument that is not a HourlyForecast fails the cast. Keys must be unique within a lazy
     * list, so two entries with the same time would clash.
     */
    override fun invoke(p1: Any?): Any? = (p1 as HourlyForecast).time
}

/** The next hours in a horizontal list; each entry is drawn by [HourlyItemContent]. */
@Composable
fun HourlyForecastSection(hourly: List<HourlyForecast>, unit: TemperatureUnit) {
    val colors = WeatherTheme.colors
    val locale = appLocale()
    // The item content is rebuilt only when the list, colors, locale or unit change. Other
    // recompositions reuse the same object.
    val itemContent = remember(hourly, colors, locale, unit) { HourlyItemContent(hourly, colors, locale, unit) }
    val itemKey = HourlyItemKey(HourlyTimeKey, hourly)
    HomeCard {
        SectionTitle(stringResource(R.string.forecast_hourly))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The key lambda maps an index to that hour's time, with a non-null assertion on the
            // result. Stable keys keep each hour's item and the scroll position across refreshes.
            items(
                hourly.size,
                key = { index -> itemKey.invoke(index)!! },
                contentType = HourlyItemContentType(HourlyDefaultKey, hourly)::invoke,
            ) { index -> itemContent(this, index) }
        }
    }
}

/** One row per day: name, condition, precipitation total, lowest and highest temperature. */
@Composable
fun DailyForecastSection(daily: List<DailyForecast>, unit: TemperatureUnit) {
    val colors = WeatherTheme.colors
    val locale = appLocale()
    // "Today" is decided by the device's default zone and clock.
    val today = LocalDate.now()
    HomeCard {
        SectionTitle(stringResource(R.string.forecast_daily))
        daily.forEach { day ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The day matching today shows the today label. Every other day shows its short
                // weekday name in the app locale, for example "Mon".
                Text(
                    if (day.date == today) stringResource(R.string.today)
                    else day.date.dayOfWeek.getDisplayName(TextStyle.SHORT, locale),
                    color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Icon(resolveWeatherIcon(day.condition), stringResource(conditionLabelRes(day.condition)), Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                // The precipitation column has weight 1f and a 10 dp start padding, so totals line
                // up between the icon and the temperatures.
                Text(metric(day.precipitationTotal, "%.1f mm"), color = colors.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f).padding(start = 10.dp))
                // Shows the lowest temperature first, for example 3.4 °C and 11.6 °C read "3° /
                // 12°".
                Text("${formatTemperature(day.tempMin, unit)}° / ${formatTemperature(day.tempMax, unit)}°", color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Shown without weather: why (no location fix, failed fetch, nothing yet) and a retry. */
@Composable
fun EmptyStateCard(errorType: WeatherErrorType?, onLocateClicked: () -> Unit) {
    val colors = WeatherTheme.colors
    HomeCard {
        // Only a location error gets the location-off icon. A fetch error and the no-error case
        // both show the cloud-off icon.
        Icon(
            if (errorType == WeatherErrorType.LOCATION) Icons.Default.LocationOff else Icons.Default.CloudOff,
            null, Modifier.size(36.dp).align(Alignment.CenterHorizontally), tint = colors.accentPrimary,
        )
        Text(
            stringResource(
                when (errorType) {
                    WeatherErrorType.LOCATION -> R.string.status_location_denied
                    WeatherErrorType.FETCH -> R.string.status_fetch_failed
                    null -> R.string.status_no_weather_info
                },
            ),
            color = colors.textPrimary, fontSize = 15.sp, modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Button(onClick = onLocateClicked, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            // Only a fetch error labels the button "retry". Whatever the label, the button calls
            // onLocateClicked.
            Text(stringResource(if (errorType == WeatherErrorType.FETCH) R.string.retry else R.string.locate_button))
        }
    }
}
