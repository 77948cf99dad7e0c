package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Open-Meteo omits "results" when nothing matches, so it decodes to an empty list.
 */
@Serializable
data class OpenMeteoSearchResponseDto(
    val results: List<OpenMeteoResultDto> = emptyList()
)
