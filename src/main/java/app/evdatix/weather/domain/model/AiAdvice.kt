/*
 * Holds five serializable text fields; their empty defaults let kotlinx.serialization decode input
 * that omits any of them.
 */
package app.evdatix.weather.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AiAdvice(
    val clothing: String = "",
    val sun: String = "",
    val outdoor: String = "",
    val carWash: String = "",
    val umbrella: String = "",
)
