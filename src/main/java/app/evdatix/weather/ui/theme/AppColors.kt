/*
 * Holds one palette of theme colours plus an isDark flag, read by WeatherTheme.colors through
 * LocalAppColors.
 */
package app.evdatix.weather.ui.theme

import androidx.compose.ui.graphics.Color

data class AppColors(
    val bgBase: Color,
    val cardBg: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val borderBase: Color,
    val pillBg: Color,
    val accentPrimary: Color,
    val accentSecondary: Color,
    val accentSoft: Color,
    val isDark: Boolean,
)
