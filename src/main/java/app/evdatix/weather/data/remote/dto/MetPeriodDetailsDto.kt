/*
 * Reads a period's precipitation_amount JSON field, which is left null when the key is missing.
 */
package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MetPeriodDetailsDto(
    @SerialName("precipitation_amount")
    val precipitationAmount: Double? = null
)
