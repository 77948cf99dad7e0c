/*
 * Describes a location by coordinates plus optional naming and timezone, and derives a readable
 * label.
 */
package app.evdatix.weather.domain.model

data class Place(
    val name: String? = null,
    val admin1: String? = null,
    val country: String? = null,
    val countryCode: String? = null,
    val latitude: Double,
    val longitude: Double,
    val timezone: String? = null,
    val isCurrentLocation: Boolean = false,
) {
    val displayName: String
        get() {
            // Skips admin1 when it equals name, so name "Springfield" with admin1 "Springfield"
            // shows just "Springfield".
            val parts = listOfNotNull(
                name,
                admin1.takeIf { it != name },
            )
            // With neither name nor admin1, falls back to coordinates with two decimals, e.g.
            // 59.9139 and 10.7522 become "59.91, 10.75".
            return if (parts.isNotEmpty()) parts.joinToString(", ")
            else "%.2f, %.2f".format(latitude, longitude)
        }
}
