package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Photon's GeoJSON feature collection; a missing "features" decodes to an empty list.
 */
@Serializable
data class PhotonResponseDto(
    val features: List<PhotonFeatureDto> = emptyList()
)
