/*
 * Deserializes one timeseries entry: time must be present, while data defaults to null.
 */
package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MetTimeseriesItemDto(
    val time: String,
    val data: MetDataDto? = null
)
