/*
 * Pairs an optional summary with optional precipitation details, and each one is null when its
 * JSON key is absent.
 */
package app.evdatix.weather.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MetPeriodDto(
    val summary: MetSummaryDto? = null,
    val details: MetPeriodDetailsDto? = null
)
