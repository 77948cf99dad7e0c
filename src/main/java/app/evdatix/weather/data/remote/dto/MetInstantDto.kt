package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The "instant" block of a timeseries entry; absent details decode to null.
 */
@Serializable
data class MetInstantDto(
    val details: MetInstantDetailsDto? = null
)
