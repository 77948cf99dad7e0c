/*
 * Selects the theme palette's seed: dynamic, a named preset, or custom.
 */
package app.evdatix.weather.data.local

enum class PaletteSeed {
    DYNAMIC,
    LAVENDER,
    MINT,
    MATCHA,
    MARIGOLD,
    ROSE,
    CUSTOM
}
