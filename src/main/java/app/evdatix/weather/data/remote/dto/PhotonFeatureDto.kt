/*
 * Serializable feature pairing geometry with properties; either field becomes null when absent
 * from decoded input.
 */
package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PhotonFeatureDto(
    val geometry: PhotonGeometryDto? = null,
    val properties: PhotonPropertiesDto? = null
)
