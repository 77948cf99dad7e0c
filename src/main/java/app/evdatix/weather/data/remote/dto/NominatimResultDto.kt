package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Only lat and lon are required; every other field is optional and defaults to null.
@Serializable
data class NominatimResultDto(
    val name: String? = null,
    @SerialName("display_name")
    val displayName: String? = null,
    val lat: String,
    val lon: String,
    val category: String? = null,
    val type: String? = null,
    val address: NominatimAddressDto? = null,
)
