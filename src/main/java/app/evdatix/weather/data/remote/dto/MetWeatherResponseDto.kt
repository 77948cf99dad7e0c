/*
 * Deserializes the response root; a missing properties object decodes to null instead of failing.
 */
package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MetWeatherResponseDto(
    val properties: MetPropertiesDto? = null
)
