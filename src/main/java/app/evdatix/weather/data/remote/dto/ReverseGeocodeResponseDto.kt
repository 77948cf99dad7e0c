package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * BigDataCloud reverse-geocode answer; every name may be absent.
 */
@Serializable
data class ReverseGeocodeResponseDto(
    val locality: String? = null,
    val city: String? = null,
    val principalSubdivision: String? = null,
    val countryName: String? = null,
    val countryCode: String? = null
)
