package app.evdatix.weather.core

/**
 * Default service addresses.
 */
object DefaultEndpoints {

    /** Weather data API. */
    const val WEATHER_API: String = "https://forecast-api.example/"

    /** Open-Meteo's dedicated geocoding API. */
    const val GEOCODING_OPEN_METEO: String = "https://geocoding-api.open-meteo.com/v1/search"

    /** Photon, OpenStreetMap-backed geocoder. */
    const val GEOCODING_PHOTON: String = "https://photon.komoot.io/api/"

    /** OpenStreetMap Nominatim. */
    const val GEOCODING_NOMINATIM: String = "https://nominatim.openstreetmap.org/search"

    /** BigDataCloud reverse-geocoding client. */
    const val REVERSE_GEOCODE_BIGDATA: String =
        "https://api.bigdatacloud.net/data/reverse-geocode-client"

    /** Tile URL template for OpenStreetMap. */
    const val TILE_OSM: String = "https://tile.openstreetmap.org/{z}/{x}/{y}.png"

    /** Tile URL template for Google Maps. */
    const val TILE_GOOGLE: String = "https://mt{s}.google.com/vt/lyrs=y&x={x}&y={y}&z={z}"

    /** Tile URL template for Gaode (AutoNavi) Maps. */
    const val TILE_GAODE: String =
        "https://webst0{s}.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=6&x={x}&y={y}&z={z}"

    /** User agent sent when the user sets none (the fallback of WeatherRepository and MapTileClient). */
    const val USER_AGENT: String = "WeatherApp/1.0.0"

    /** The app's release feed: JSON of the latest release (`tag_name`, `html_url`). */
    const val RELEASE_FEED: String = "https://releases.example/latest"
}
