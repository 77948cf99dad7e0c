package app.evdatix.weather.data.update

import app.evdatix.weather.core.DefaultEndpoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * One published release as the feed describes it: its version tag and the web page showing it.
 */
@Serializable
data class ReleaseInfo(
    @SerialName("tag_name") val tagName: String,
    @SerialName("html_url") val htmlUrl: String,
)

/**
 * Reads the latest release from the app's release feed and compares version tags.
 */
object UpdateChecker {

    /** Address of the latest-release feed; a setting like the other endpoints. */
    @Volatile
    var feedUrl: String = DefaultEndpoints.RELEASE_FEED

    private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The latest release, or null when the feed has none yet (HTTP 404). Any other failure throws.
     */
    suspend fun fetchLatestRelease(): ReleaseInfo? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(feedUrl).header("Accept", "application/json").build()
        client.newCall(request).execute().use { response ->
            if (response.code == 404) return@withContext null
            if (!response.isSuccessful) throw IOException("Release feed answered HTTP ${response.code}")
            json.decodeFromString<ReleaseInfo>(response.body!!.string())
        }
    }

    /**
     * True when [latest] is a higher dotted version than [current]. A leading `v` is ignored, a
     * missing part counts as 0 and a part's non-digit tail (`0-beta`) is dropped.
     */
    fun isNewer(latest: String, current: String): Boolean {
        val a = versionParts(latest)
        val b = versionParts(current)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun versionParts(version: String): List<Int> =
        version.trim().removePrefix("v").removePrefix("V").split('.')
            .map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
}
