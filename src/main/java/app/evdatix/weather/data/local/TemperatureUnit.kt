/*
 * Selects whether temperatures are shown in Celsius or Fahrenheit.
 */
package app.evdatix.weather.data.local

enum class TemperatureUnit {
    CELSIUS,
    FAHRENHEIT,
}
