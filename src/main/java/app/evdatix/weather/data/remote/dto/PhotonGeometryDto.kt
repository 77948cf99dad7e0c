/*
 * Serializable geometry whose coordinates list defaults to empty when missing from decoded input.
 */
package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable data class PhotonGeometryDto(val coordinates: List<Double> = emptyList())
