package app.evdatix.weather.ui.export

/**
 * Base address the shared weather card links to.
 */
const val CARD_SHARE_URL = "https://weather-card.example/weather"
