/*
 * Deserializes a JSON object whose optional symbol_code string becomes symbolCode, or null when
 * absent.
 */
package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MetSummaryDto(
    @SerialName("symbol_code")
    val symbolCode: String? = null
)
