package app.evdatix.weather.ui.export

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Everything the shareable weather card needs, fully pre-formatted for one language.
 */
data class CardSnapshot(
    val conditionIcon: ImageVector,
    val placeName: String,
    val placeMeta: String,
    val coordsText: String,
    val tempText: String,
    val unitText: String,
    val conditionText: String,
    val updatedText: String,
    val humidityLabel: String,
    val humidityText: String,
    val windLabel: String,
    val windText: String,
    val pressureLabel: String,
    val pressureText: String,
    val scanHint: String,
    val copyright: String,
)
