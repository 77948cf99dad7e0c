/*
 * Chooses between following the system theme or forcing light or dark.
 */
package app.evdatix.weather.data.local

enum class DarkModePreference {
    SYSTEM,
    LIGHT,
    DARK
}
