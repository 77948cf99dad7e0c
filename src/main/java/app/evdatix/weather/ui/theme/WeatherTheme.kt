/*
 * Gives composables one entry point for the current colours, shapes and typography, each read at
 * composition time.
 */
package app.evdatix.weather.ui.theme

import androidx.compose.runtime.Composable

object WeatherTheme {
    val colors: AppColors
        @Composable get() = LocalAppColors.current

    val shapes: AppShapes
        @Composable get() = AppShapes

    val typography: androidx.compose.material3.Typography
        @Composable get() = androidx.compose.material3.MaterialTheme.typography
}
