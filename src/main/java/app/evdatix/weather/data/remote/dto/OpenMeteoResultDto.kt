package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One Open-Meteo geocoding match; only the coordinates are required.
 */
@Serializable
data class OpenMeteoResultDto(
    val name: String? = null,
    val admin1: String? = null,
    val country: String? = null,
    @SerialName("country_code") val countryCode: String? = null,
    val latitude: Double,
    val longitude: Double,
    val timezone: String? = null
)
