package app.evdatix.weather.data.remote

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.evdatix.weather.core.DefaultEndpoints
import app.evdatix.weather.data.local.UserPreferencesRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads single map tiles with the map tile user agent and API key from the preferences; the
 * key fills every "{key}" in the URL and is also sent as a Bearer header, as for the other
 * endpoints.
 */
object MapTileClient {

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the decoded tile, or null when the request fails, answers with an error status or
     * the body is not an image.
     */
    suspend fun bitmap(context: Context, url: String): ImageBitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val prefs = UserPreferencesRepository(context.applicationContext).userPreferencesFlow.first()
            val apiKey = prefs.mapTileApiKey.takeIf { it.isNotBlank() }
            val request = Request.Builder()
                .url(url.replace("{key}", apiKey ?: ""))
                .header("User-Agent", prefs.mapTileUserAgent.takeIf { it.isNotBlank() } ?: DefaultEndpoints.USER_AGENT)
                .apply { apiKey?.let { header("Authorization", "Bearer $it") } }
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching null
                val bytes = response.body?.bytes() ?: return@runCatching null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }.getOrNull()
    }
}
