package app.evdatix.weather.data.remote

import app.evdatix.weather.data.remote.dto.MetWeatherResponseDto
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Weather API in the locationforecast "compact" format. Null headers and parameters are left out.
 */
interface WeatherApi {
    @GET
    suspend fun fetchWeather(
        @Url url: String,
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double,
        @Header("User-Agent") userAgent: String,
        @Header("Authorization") authHeader: String?,
        @Query("key") apiKey: String?
    ): MetWeatherResponseDto
}
