/*
 * Holds one decoded forecast time step: an instant reading plus optional summaries for the next 1,
 * 6 and 12 hours.
 */
package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so input lacking any of these keys still decodes.
 */
@Serializable
data class MetDataDto(
    val instant: MetInstantDto? = null,
    @SerialName("next_1_hours") val next1Hours: MetPeriodDto? = null,
    @SerialName("next_6_hours") val next6Hours: MetPeriodDto? = null,
    @SerialName("next_12_hours") val next12Hours: MetPeriodDto? = null
)
