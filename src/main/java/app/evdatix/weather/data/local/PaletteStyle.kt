/*
 * Selects one of two styles for building the palette from its seed.
 */
package app.evdatix.weather.data.local

enum class PaletteStyle {
    TONAL_SPOT,
    FIDELITY
}
