package app.evdatix.weather.data.repository

import app.evdatix.weather.core.DefaultEndpoints
import app.evdatix.weather.data.local.UserPreferencesRepository
import app.evdatix.weather.data.mapper.WeatherMapper
import app.evdatix.weather.data.remote.NetworkClient
import app.evdatix.weather.data.remote.dto.OpenMeteoSearchResponseDto
import app.evdatix.weather.domain.model.Place
import app.evdatix.weather.domain.model.WeatherData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import java.time.ZoneId
import java.util.Locale

/**
 * Repositori utama aplikasi cuaca yang menghubungkan data jarak jauh (API) dengan konfigurasi preferensi pengguna.
 * Bertugas mengambil data cuaca, pencarian geocoding, maupun resolusi koordinat ke lokasi fisik.
 */
class WeatherRepository(
    private val preferencesRepository: UserPreferencesRepository
) {
    
    private val weatherApi = NetworkClient.weatherApi
    private val geocodingApi = NetworkClient.geocodingApi
    
    /**
     * Normalisasi koordinat menjadi 4 digit desimal (sekitar ~11 meter).
     */
    private fun normalizeCoordinate(coord: Double): Double {
        return String.format(Locale.US, "%.4f", coord).toDouble()
    }
    
    /**
     * Mendapatkan User-Agent yang sesuai. Jika pengguna tidak mengaturnya, gunakan fallback bawaan.
     */
    private fun resolveUserAgent(customUa: String): String {
        // A blank or whitespace-only setting counts as unset.
        return customUa.takeIf { it.isNotBlank() } ?: DefaultEndpoints.USER_AGENT
    }

    /**
     * Mengambil data cuaca untuk tempat terpilih dari URL API yang diatur di preferensi.
     */
    suspend fun fetchWeather(place: Place): WeatherData {
        // Preferences are read once as the current snapshot; later changes do not affect this
        // request.
        val preferences = preferencesRepository.userPreferencesFlow.first()
        val timezone = place.timezone?.let {
            // An unknown or malformed zone id does not abort the fetch; it falls back to the
            // device zone instead.
            try { ZoneId.of(it) } catch (e: Throwable) { null }
        } ?: ZoneId.systemDefault()
        
        // Coordinates are rounded to four decimals before the request, so nearby points send
        // identical values.
        val safeLat = normalizeCoordinate(place.latitude)
        val safeLng = normalizeCoordinate(place.longitude)
        val safeUa = resolveUserAgent(preferences.weatherUserAgent)
        
        val apiKey = preferences.weatherApiKey.takeIf { it.isNotBlank() }
        // With no key, every "{key}" placeholder becomes an empty string, so the URL never keeps
        // the literal placeholder.
        val baseUrl = preferences.weatherApiUrl.replace("{key}", apiKey ?: "")
        
        // Kunci API dikirim sekaligus sebagai header Bearer dan sebagai parameter.
        val authHeader = apiKey?.let { "Bearer $it" }
        
        val response = weatherApi.fetchWeather(
            url = baseUrl,
            latitude = safeLat,
            longitude = safeLng,
            userAgent = safeUa,
            authHeader = authHeader,
            apiKey = apiKey
        )
        
        return WeatherMapper.mapToWeatherData(response, timezone)
    }

    /**
     * Mencari lokasi kota. Jika URL geocoding kustom diatur, hanya URL itu yang dipakai;
     * jika tidak, layanan berikut dicoba berurutan sampai ada hasil:
     * 1. Open-Meteo.
     * 2. Nominatim OpenStreetMap.
     * 3. Photon.
     */
    suspend fun searchCity(query: String, language: String): List<Place> {
        val preferences = preferencesRepository.userPreferencesFlow.first()
        val q = query.trim()
        // Queries shorter than two characters after trimming return immediately without any
        // request.
        if (q.length < 2) return emptyList()
        
        val safeUa = resolveUserAgent(preferences.geocodingUserAgent)
        val apiKey = preferences.geocodingApiKey.takeIf { it.isNotBlank() }
        val authHeader = apiKey?.let { "Bearer $it" }
        val customGeocodingUrl = preferences.customGeocodingUrl
        
        // Layer 1: Open-Meteo Geocoding API
        // The custom URL is sent with the user's key and Bearer header, while the public services
        // below always get null for both.
        val primaryUrl = if (customGeocodingUrl.isNotBlank()) {
            customGeocodingUrl.replace("{key}", apiKey ?: "")
        } else {
            DefaultEndpoints.GEOCODING_OPEN_METEO
        }
        
        // Jika URL geocoding kustom kosong, gunakan rantai layanan publik.
        if (customGeocodingUrl.isBlank()) {
            try {
                val searchResponse = geocodingApi.searchOpenMeteo(
                    url = DefaultEndpoints.GEOCODING_OPEN_METEO,
                    query = q,
                    language = language,
                    userAgent = safeUa,
                    apiKey = null, // Open-Meteo umum tanpa API Key
                    authHeader = null
                )
                val places = mapOpenMeteo(searchResponse)
                // An empty result is treated like an error and falls through to the next service.
                if (places.isNotEmpty()) return places
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Lanjutkan ke Layer 2
            }
            
            // Layer 2: Nominatim Fallback Layer
            try {
                val nominatimResponse = geocodingApi.searchNominatim(
                    url = DefaultEndpoints.GEOCODING_NOMINATIM,
                    query = q,
                    language = language,
                    userAgent = safeUa,
                    apiKey = null,
                    authHeader = null
                )
                val places = nominatimResponse.mapNotNull { dto ->
                    val lat = dto.lat.toDoubleOrNull() ?: return@mapNotNull null
                    val lon = dto.lon.toDoubleOrNull() ?: return@mapNotNull null
                    // Without a name, the first comma-separated segment of displayName is used.
                    // For "Bandung, West Java, Indonesia" that gives "Bandung".
                    val mainName = dto.name ?: dto.displayName?.split(",")?.firstOrNull()
                    Place(
                        name = mainName,
                        admin1 = dto.address?.state ?: dto.address?.county,
                        country = dto.address?.country,
                        countryCode = dto.address?.countryCode,
                        latitude = normalizeCoordinate(lat),
                        longitude = normalizeCoordinate(lon)
                    )
                }
                // An empty Nominatim list also falls through, to Photon.
                if (places.isNotEmpty()) return places
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Lanjutkan ke Layer 3
            }
            
            // Layer 3: Photon Fallback Layer (Komoot)
            try {
                val photonResponse = geocodingApi.searchPhoton(
                    url = DefaultEndpoints.GEOCODING_PHOTON,
                    query = q,
                    userAgent = safeUa,
                    apiKey = null,
                    authHeader = null
                )
                return photonResponse.features.mapNotNull { feature ->
                    val coords = feature.geometry?.coordinates ?: return@mapNotNull null
                    // Photon orders coordinates as [lng, lat]; a feature with fewer than two
                    // values is dropped rather than indexed.
                    if (coords.size < 2) return@mapNotNull null
                    Place(
                        name = feature.properties?.name,
                        admin1 = feature.properties?.state,
                        country = feature.properties?.country,
                        countryCode = feature.properties?.countrycode,
                        latitude = normalizeCoordinate(coords[1]), // Photon kembalikan [lng, lat]
                        longitude = normalizeCoordinate(coords[0])
                    )
                }
            } catch (e: Throwable) {
                // Photon is the last layer, so its failure ends the search with an empty list
                // instead of throwing.
                return emptyList()
            }
        } else {
            // Gunakan top URL murni dari settings jika dikonfigurasi oleh user
            return try {
                val res = geocodingApi.searchOpenMeteo(
                    url = primaryUrl,
                    query = q,
                    language = language,
                    userAgent = safeUa,
                    apiKey = apiKey,
                    authHeader = authHeader
                )
                mapOpenMeteo(res)
            } catch (e: Throwable) {
                // A custom URL gets no public fallback; any error yields an empty list.
                emptyList()
            }
        }
    }
    
    /**
     * Resolusi reverse-geocode menerjemahkan koordinat Peta/GPS menjadi Teks Nama Lokasi menggunakan BigDataCloud.
     */
    suspend fun resolvePlaceName(latitude: Double, longitude: Double, language: String): Place {
        val preferences = preferencesRepository.userPreferencesFlow.first()
        val safeLat = normalizeCoordinate(latitude)
        val safeLng = normalizeCoordinate(longitude)
        val safeUa = resolveUserAgent(preferences.geocodingUserAgent)
        
        return try {
            val response = geocodingApi.reverseGeocode(
                url = DefaultEndpoints.REVERSE_GEOCODE_BIGDATA,
                latitude = safeLat,
                longitude = safeLng,
                language = language,
                userAgent = safeUa,
                apiKey = null,
                authHeader = null
            )
            
            val placeName = response.locality ?: response.city
            // When city differs from the name (the locality, else the city), city moves to the
            // second line under it. When they are equal, the subdivision is used so the same name
            // is not shown twice.
            val admin1 = if (response.city != placeName) response.city else response.principalSubdivision
            
            Place(
                name = placeName,
                admin1 = admin1,
                country = response.countryName,
                countryCode = response.countryCode,
                latitude = safeLat,
                longitude = safeLng
            )
        } catch (e: Throwable) {
            // Any failure still returns a Place holding the normalized coordinates, so callers
            // always get a usable location with the name fields left at the Place defaults.
            Place(
                latitude = safeLat,
                longitude = safeLng
            )
        }
    }
    
    /**
     * Only Open-Meteo results carry a timezone; the other sources leave it at the Place default,
     * and fetchWeather then uses the device zone.
     */
    private fun mapOpenMeteo(response: OpenMeteoSearchResponseDto): List<Place> {
        return response.results.map { dto ->
            Place(
                name = dto.name,
                admin1 = dto.admin1,
                country = dto.country,
                countryCode = dto.countryCode,
                latitude = normalizeCoordinate(dto.latitude),
                longitude = normalizeCoordinate(dto.longitude),
                timezone = dto.timezone
            )
        }
    }
}
