/*
 * Enumerates two weather error kinds: LOCATION and FETCH.
 */
package app.evdatix.weather.ui.viewmodel

enum class WeatherErrorType {
    LOCATION, FETCH
}
