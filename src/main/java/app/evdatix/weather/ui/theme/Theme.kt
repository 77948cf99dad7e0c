/*
 * Builds the app's Compose theme from a palette seed, a palette style, a dark flag and an AMOLED
 * flag. WeatherTheme uses either the platform's wallpaper-based scheme or one that
 * generateColorScheme builds from the color resolveColorSeed returns. In dark mode it can then
 * darken the background and surfaces. From that final ColorScheme it derives an AppColors set and
 * provides it through LocalAppColors next to MaterialTheme, so content can read either one.
 */
package app.evdatix.weather.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import app.evdatix.weather.data.local.PaletteSeed
import app.evdatix.weather.data.local.PaletteStyle
import com.google.android.material.color.utilities.DynamicColor
import com.google.android.material.color.utilities.Hct
import com.google.android.material.color.utilities.MaterialDynamicColors
import com.google.android.material.color.utilities.SchemeFidelity
import com.google.android.material.color.utilities.SchemeTonalSpot

/**
 * A static local: reads are not tracked, so providing a new value recomposes the whole provided
 * subtree rather than only the readers. These factory values are fixed light colors with isDark
 * false, and a reader gets them only when no WeatherTheme provider sits above it.
 */
val LocalAppColors = staticCompositionLocalOf {
    AppColors(
        bgBase = Color(0xFFFCFCFC),
        pillBg = Color(0xFFF3F3F6),
        textPrimary = Color(0xFF1C1B1F),
        textSecondary = Color(0xFF49454F),
        borderBase = Color(0x33CAC4D0),
        cardBg = Color(0xFFEBEBF0),
        accentPrimary = Color(0xFF2196F3),
        accentSecondary = Color(0xFF03A9F4),
        accentSoft = Color(0x262196F3),
        isDark = false,
    )
}

/**
 * Builds a full Material 3 ColorScheme from one seed color by resolving every listed role against
 * a material-color-utilities scheme. The style picks the hue and chroma strategy, and isDark picks
 * the tone set.
 */
fun generateColorScheme(
    seedColor: Color,
    isDark: Boolean,
    style: PaletteStyle = PaletteStyle.TONAL_SPOT,
): ColorScheme {
    val sourceColor = seedColor.toArgb()
    // HCT splits the ARGB seed into hue, chroma and tone, which the scheme classes need to derive
    // their tonal palettes.
    val sourceHct = Hct.fromInt(sourceColor)

    // The third argument is the contrast level, and 0.0 gives standard contrast. The when must
    // stay exhaustive, so a new PaletteStyle value needs a branch here.
    val scheme = when (style) {
        PaletteStyle.TONAL_SPOT -> SchemeTonalSpot(sourceHct, isDark, 0.0)
        PaletteStyle.FIDELITY -> SchemeFidelity(sourceHct, isDark, 0.0)
    }

    // Holds the role definitions only; each role gets its color when it is resolved against the
    // scheme below.
    val dynamicColors = MaterialDynamicColors()

    // getArgb computes the role's tone from the scheme's palettes and its dark flag, and Color
    // wraps the packed int for Compose.
    fun role(component: DynamicColor) = Color(component.getArgb(scheme))

    // The scheme already encodes isDark, so both argument lists resolve the same roles; the branch
    // only picks which builder supplies defaults for any parameter not passed. Keep the two lists
    // identical when adding a role.
    return if (isDark) {
        darkColorScheme(
            primary = role(dynamicColors.primary()),
            onPrimary = role(dynamicColors.onPrimary()),
            primaryContainer = role(dynamicColors.primaryContainer()),
            onPrimaryContainer = role(dynamicColors.onPrimaryContainer()),
            inversePrimary = role(dynamicColors.inversePrimary()),
            secondary = role(dynamicColors.secondary()),
            onSecondary = role(dynamicColors.onSecondary()),
            secondaryContainer = role(dynamicColors.secondaryContainer()),
            onSecondaryContainer = role(dynamicColors.onSecondaryContainer()),
            tertiary = role(dynamicColors.tertiary()),
            onTertiary = role(dynamicColors.onTertiary()),
            tertiaryContainer = role(dynamicColors.tertiaryContainer()),
            onTertiaryContainer = role(dynamicColors.onTertiaryContainer()),
            background = role(dynamicColors.background()),
            onBackground = role(dynamicColors.onBackground()),
            surface = role(dynamicColors.surface()),
            onSurface = role(dynamicColors.onSurface()),
            surfaceVariant = role(dynamicColors.surfaceVariant()),
            onSurfaceVariant = role(dynamicColors.onSurfaceVariant()),
            surfaceTint = role(dynamicColors.surfaceTint()),
            inverseSurface = role(dynamicColors.inverseSurface()),
            inverseOnSurface = role(dynamicColors.inverseOnSurface()),
            error = role(dynamicColors.error()),
            onError = role(dynamicColors.onError()),
            errorContainer = role(dynamicColors.errorContainer()),
            onErrorContainer = role(dynamicColors.onErrorContainer()),
            outline = role(dynamicColors.outline()),
            outlineVariant = role(dynamicColors.outlineVariant()),
            scrim = role(dynamicColors.scrim()),
            surfaceBright = role(dynamicColors.surfaceBright()),
            surfaceContainer = role(dynamicColors.surfaceContainer()),
            surfaceContainerHigh = role(dynamicColors.surfaceContainerHigh()),
            surfaceContainerHighest = role(dynamicColors.surfaceContainerHighest()),
            surfaceContainerLow = role(dynamicColors.surfaceContainerLow()),
            surfaceContainerLowest = role(dynamicColors.surfaceContainerLowest()),
            surfaceDim = role(dynamicColors.surfaceDim()),
        )
    } else {
        lightColorScheme(
            primary = role(dynamicColors.primary()),
            onPrimary = role(dynamicColors.onPrimary()),
            primaryContainer = role(dynamicColors.primaryContainer()),
            onPrimaryContainer = role(dynamicColors.onPrimaryContainer()),
            inversePrimary = role(dynamicColors.inversePrimary()),
            secondary = role(dynamicColors.secondary()),
            onSecondary = role(dynamicColors.onSecondary()),
            secondaryContainer = role(dynamicColors.secondaryContainer()),
            onSecondaryContainer = role(dynamicColors.onSecondaryContainer()),
            tertiary = role(dynamicColors.tertiary()),
            onTertiary = role(dynamicColors.onTertiary()),
            tertiaryContainer = role(dynamicColors.tertiaryContainer()),
            onTertiaryContainer = role(dynamicColors.onTertiaryContainer()),
            background = role(dynamicColors.background()),
            onBackground = role(dynamicColors.onBackground()),
            surface = role(dynamicColors.surface()),
            onSurface = role(dynamicColors.onSurface()),
            surfaceVariant = role(dynamicColors.surfaceVariant()),
            onSurfaceVariant = role(dynamicColors.onSurfaceVariant()),
            surfaceTint = role(dynamicColors.surfaceTint()),
            inverseSurface = role(dynamicColors.inverseSurface()),
            inverseOnSurface = role(dynamicColors.inverseOnSurface()),
            error = role(dynamicColors.error()),
            onError = role(dynamicColors.onError()),
            errorContainer = role(dynamicColors.errorContainer()),
            onErrorContainer = role(dynamicColors.onErrorContainer()),
            outline = role(dynamicColors.outline()),
            outlineVariant = role(dynamicColors.outlineVariant()),
            scrim = role(dynamicColors.scrim()),
            surfaceBright = role(dynamicColors.surfaceBright()),
            surfaceContainer = role(dynamicColors.surfaceContainer()),
            surfaceContainerHigh = role(dynamicColors.surfaceContainerHigh()),
            surfaceContainerHighest = role(dynamicColors.surfaceContainerHighest()),
            surfaceContainerLow = role(dynamicColors.surfaceContainerLow()),
            surfaceContainerLowest = role(dynamicColors.surfaceContainerLowest()),
            surfaceDim = role(dynamicColors.surfaceDim()),
        )
    }
}

/**
 * Maps a seed choice to a fixed source color. DYNAMIC shares LAVENDER's color, which WeatherTheme
 * uses when the wallpaper scheme is not available.
 */
fun resolveColorSeed(seed: PaletteSeed, customHex: String): Color = when (seed) {
    PaletteSeed.DYNAMIC -> Color(0xFF6750A4)
    PaletteSeed.LAVENDER -> Color(0xFF6750A4)
    PaletteSeed.MINT -> Color(0xFF00696E)
    PaletteSeed.MATCHA -> Color(0xFF386A20)
    PaletteSeed.MARIGOLD -> Color(0xFF7D5700)
    PaletteSeed.ROSE -> Color(0xFF984061)
    PaletteSeed.CUSTOM -> {
        // parseColor throws IllegalArgumentException on input it cannot parse, and runCatching
        // turns that into the default color. For example, "#009688" gives 0xFF009688, while "#12"
        // or an empty string falls back to 0xFF6750A4.
        runCatching { Color(android.graphics.Color.parseColor(customHex)) }
            .getOrDefault(Color(0xFF6750A4))
    }
}

/**
 * Picks the base scheme, applies the AMOLED override, derives AppColors and provides both to
 * content. Changing seed, customHex, style, amoled or darkTheme builds a new scheme and AppColors
 * on recomposition.
 */
@Composable
fun WeatherTheme(
    seed: PaletteSeed = PaletteSeed.DYNAMIC,
    customHex: String = "#009688",
    style: PaletteStyle = PaletteStyle.TONAL_SPOT,
    amoled: Boolean = false,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current

    // The wallpaper-based schemes need API 31 (S) or later. A DYNAMIC seed on older devices falls
    // through to the generated scheme, seeded with the fixed color from resolveColorSeed, and then
    // style applies.
    val baseScheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && seed == PaletteSeed.DYNAMIC) {
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        generateColorScheme(
            seedColor = resolveColorSeed(seed, customHex),
            isDark = darkTheme,
            style = style,
        )
    }

    // AMOLED mode replaces the dark background and surfaces with near-black tones
    val finalColorScheme = if (darkTheme && amoled) {
        // copy keeps every other role, so surfaceContainerLow, surfaceContainerHighest,
        // surfaceBright and the rest still come from the base scheme.
        baseScheme.copy(
            background = Color.Black,
            surface = Color(0xFF0D0D0D),
            surfaceContainer = Color(0xFF161616),
            surfaceContainerHigh = Color(0xFF222222),
        )
    } else {
        baseScheme
    }

    // Derived from the final scheme so the AMOLED override reaches AppColors too: in dark AMOLED
    // mode bgBase is black, pillBg is 0xFF161616 and cardBg is 0xFF222222. In light mode the
    // background is surfaceContainerLow and the pills are surface, so the pills stand out against
    // the page.
    val appColors = AppColors(
        bgBase = if (darkTheme) finalColorScheme.background else finalColorScheme.surfaceContainerLow,
        pillBg = if (darkTheme) finalColorScheme.surfaceContainer else finalColorScheme.surface,
        textPrimary = finalColorScheme.onSurface,
        textSecondary = finalColorScheme.onSurfaceVariant,
        borderBase = finalColorScheme.outlineVariant.copy(alpha = if (darkTheme) 0.35f else 0.75f),
        cardBg = finalColorScheme.surfaceContainerHigh,
        accentPrimary = finalColorScheme.primary,
        accentSecondary = finalColorScheme.tertiary,
        accentSoft = finalColorScheme.primaryContainer.copy(alpha = 0.5f),
        isDark = darkTheme,
    )

    // LocalAppColors is provided outside MaterialTheme so that content sees both the AppColors and
    // the same finalColorScheme through MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(
            colorScheme = finalColorScheme,
            typography = appTypography,
            content = content,
        )
    }
}
