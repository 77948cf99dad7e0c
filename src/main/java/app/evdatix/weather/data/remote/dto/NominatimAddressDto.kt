package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The address details Nominatim returns with addressdetails=1; every part may be absent.
 */
@Serializable
data class NominatimAddressDto(
    val state: String? = null,
    val county: String? = null,
    val country: String? = null,
    @SerialName("country_code") val countryCode: String? = null
)
