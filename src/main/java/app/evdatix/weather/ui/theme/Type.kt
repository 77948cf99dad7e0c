/*
 * Builds the Material 3 Typography for the app, pairing a sans-serif family for display, headline,
 * body and small-label styles with a monospace family for title and medium-label styles. Any text
 * style not passed to the Typography constructor keeps that class's default value.
 */
package app.evdatix.weather.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Both families are the platform's generic ones, so the actual typeface comes from the device's
 * system fonts.
 */
val sansFontFamily  = FontFamily.SansSerif
val monoFontFamily  = FontFamily.Monospace

/**
 * displayLarge sets lineHeight equal to its 72sp size and uses -1.5sp tracking, so big text packs
 * tightly; labelSmall is the only other style with letterSpacing, a positive 0.8sp.
 */
val appTypography = Typography(
    // ── Sans-serif ─
    displayLarge = TextStyle(
        fontFamily  = sansFontFamily,
        fontSize    = 72.sp,
        fontWeight  = FontWeight.SemiBold,
        lineHeight  = 72.sp,
        letterSpacing = (-1.5).sp,
    ),
    headlineLarge = TextStyle(
        fontFamily  = sansFontFamily,
        fontSize    = 28.sp,
        fontWeight  = FontWeight.Bold,
        lineHeight  = 34.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily  = sansFontFamily,
        fontSize    = 20.sp,
        fontWeight  = FontWeight.SemiBold,
        lineHeight  = 26.sp,
    ),
    titleLarge = TextStyle(
        fontFamily  = monoFontFamily,
        fontSize    = 24.sp,
        fontWeight  = FontWeight.Bold,
        lineHeight  = 28.sp,
    ),
    titleMedium = TextStyle(
        fontFamily  = monoFontFamily,
        fontSize    = 15.sp,
        fontWeight  = FontWeight.SemiBold,
        lineHeight  = 20.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily  = sansFontFamily,
        fontSize    = 15.sp,
        fontWeight  = FontWeight.Normal,
        lineHeight  = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily  = sansFontFamily,
        fontSize    = 13.sp,
        fontWeight  = FontWeight.Medium,
        lineHeight  = 18.sp,
    ),
    labelMedium = TextStyle(
        fontFamily  = monoFontFamily,
        fontSize    = 12.sp,
        fontWeight  = FontWeight.Bold,
        lineHeight  = 16.sp,
    ),
    labelSmall = TextStyle(
        fontFamily    = sansFontFamily,
        fontSize      = 11.sp,
        fontWeight    = FontWeight.Bold,
        lineHeight    = 14.sp,
        letterSpacing = 0.8.sp,
    ),
)
