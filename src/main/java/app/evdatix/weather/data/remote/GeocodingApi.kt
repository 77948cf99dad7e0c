/*
 * Retrofit declarations for three place-search services and one reverse-geocoding service. Each
 * call takes its full URL through @Url, so callers choose the endpoint per request. Every call
 * sends a User-Agent header and may add an API key as a query parameter and a Bearer Authorization
 * header, which Retrofit leaves out when null.
 */
package app.evdatix.weather.data.remote

import app.evdatix.weather.data.remote.dto.NominatimResultDto
import app.evdatix.weather.data.remote.dto.OpenMeteoSearchResponseDto
import app.evdatix.weather.data.remote.dto.PhotonResponseDto
import app.evdatix.weather.data.remote.dto.ReverseGeocodeResponseDto
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Place search and reverse geocoding, each with the public service's own parameter names.
 * Null headers and parameters are left out.
 */
interface GeocodingApi {
    @GET
    suspend fun searchOpenMeteo(
        @Url url: String,
        @Query("name") query: String,
        @Query("language") language: String,
        @Header("User-Agent") userAgent: String,
        @Query("apikey") apiKey: String?,
        @Header("Authorization") authHeader: String?
    ): OpenMeteoSearchResponseDto

    /**
     * Unless the caller passes other values, format=jsonv2 and addressdetails=1 are always sent.
     */
    @GET
    suspend fun searchNominatim(
        @Url url: String,
        @Query("q") query: String,
        @Query("accept-language") language: String,
        @Header("User-Agent") userAgent: String,
        @Query("key") apiKey: String?,
        @Header("Authorization") authHeader: String?,
        @Query("format") format: String = "jsonv2",
        @Query("addressdetails") addressDetails: Int = 1
    ): List<NominatimResultDto>

    /**
     * Unlike the other searches, it takes no language parameter.
     */
    @GET
    suspend fun searchPhoton(
        @Url url: String,
        @Query("q") query: String,
        @Header("User-Agent") userAgent: String,
        @Query("key") apiKey: String?,
        @Header("Authorization") authHeader: String?
    ): PhotonResponseDto

    /**
     * Coordinates go out as decimal query values named latitude and longitude.
     */
    @GET
    suspend fun reverseGeocode(
        @Url url: String,
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("localityLanguage") language: String,
        @Header("User-Agent") userAgent: String,
        @Query("key") apiKey: String?,
        @Header("Authorization") authHeader: String?
    ): ReverseGeocodeResponseDto
}
