package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Photon's feature properties; "countrycode" is spelled in lower case as Photon sends it.
 */
@Serializable
data class PhotonPropertiesDto(
    val name: String? = null,
    val state: String? = null,
    val country: String? = null,
    val countrycode: String? = null
)
