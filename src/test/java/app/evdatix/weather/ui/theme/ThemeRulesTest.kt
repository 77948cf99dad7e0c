/*
 * Checks theme colour rules: how resolveColorSeed picks a seed colour, and how generateColorScheme
 * maps one seed across styles and light or dark mode, measured by Material HCT chroma and tone.
 */
package app.evdatix.weather.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import app.evdatix.weather.data.local.PaletteSeed
import app.evdatix.weather.data.local.PaletteStyle
import com.google.android.material.color.utilities.Hct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeRulesTest {

    @Test
    fun customSeedReadsTheHexAndFallsBackToLavenderOnBadText() {
        // Lavender's colour is read from the function itself rather than written out.
        val lavender = resolveColorSeed(PaletteSeed.LAVENDER, "")
        assertEquals(Color(0xFFFF5722), resolveColorSeed(PaletteSeed.CUSTOM, "#FF5722"))
        // Without the leading # the text is rejected and Lavender is used.
        assertEquals(lavender, resolveColorSeed(PaletteSeed.CUSTOM, "FF5722"))
        // A preset seed ignores the custom hex.
        assertEquals(Color(0xFF984061), resolveColorSeed(PaletteSeed.ROSE, "#FF5722"))
    }

    @Test
    fun styleAndModeChangeTheTonalMappingOfOneSeed() {
        val seed = Color(0xFFFF0000)
        fun chroma(c: Color) = Hct.fromInt(c.toArgb()).chroma
        fun tone(c: Color) = Hct.fromInt(c.toArgb()).tone
        val soft = generateColorScheme(seed, isDark = false, style = PaletteStyle.TONAL_SPOT)
        val vivid = generateColorScheme(seed, isDark = false, style = PaletteStyle.FIDELITY)
        // Fidelity keeps the seed's chroma; tonal spot tones it down.
        assertTrue(chroma(vivid.primary) > chroma(soft.primary) + 20)
        val dark = generateColorScheme(seed, isDark = true, style = PaletteStyle.TONAL_SPOT)
        // The dark background's tone is under 20 and the light one's is over 80, and the dark
        // primary has a higher tone than the light primary.
        assertTrue(tone(dark.background) < 20 && tone(soft.background) > 80)
        assertTrue(tone(dark.primary) > tone(soft.primary))
    }
}
