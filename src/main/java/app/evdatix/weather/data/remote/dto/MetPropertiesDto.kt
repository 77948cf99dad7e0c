/*
 * Holds the timeseries list, which defaults to an empty list when the JSON omits that key.
 */
package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MetPropertiesDto(
    val timeseries: List<MetTimeseriesItemDto> = emptyList()
)
