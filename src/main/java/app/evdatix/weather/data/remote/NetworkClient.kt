package app.evdatix.weather.data.remote

import app.evdatix.weather.core.DefaultEndpoints
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.create

/**
 * Shared Retrofit services. Every call passes its full URL, so the base URL is never requested;
 * unknown JSON keys are ignored.
 */
object NetworkClient {
    private val json = Json { ignoreUnknownKeys = true }

    private val retrofit = Retrofit.Builder()
        .baseUrl(DefaultEndpoints.WEATHER_API)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    val weatherApi: WeatherApi = retrofit.create()
    val geocodingApi: GeocodingApi = retrofit.create()
}
