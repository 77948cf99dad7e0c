/*
 * Finds the device's current position in stages and returns the first that succeeds. It checks for
 * a location permission, then takes the newest last-known fix from the GPS, network and passive
 * providers, and returns it at once if it is under 45 minutes old. Otherwise it starts a race,
 * capped at 4.5 seconds, between the fused client and every enabled platform provider. Inside that
 * race, the cancel token, the list of signals and the listener-removal closure are shared, and
 * tryResume is the one place that finishes the race. If the race yields nothing, the method uses
 * the old cached fix of any age, and after that an HTTP lookup.
 */
package app.evdatix.weather.domain.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import app.evdatix.weather.core.DefaultEndpoints
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * systemManager is null when the service cast fails; then isLocationEnabled returns false, no
 * cached fix is found, and only the fused client and the HTTP fallback remain.
 */
class LocationTracker(private val context: Context) {
    private val fusedClient = LocationServices.getFusedLocationProviderClient(context)
    private val systemManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * Coarse permission alone is enough for getCurrentLocation to go ahead.
     */
    fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    fun isLocationEnabled(): Boolean {
        val manager = systemManager ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    /**
     * Example: a cached fix 10 minutes old is returned at once; a fix 2 hours old starts the race,
     * and if the race times out, that 2-hour fix is returned instead of the HTTP result.
     */
    suspend fun getCurrentLocation(): Location? = withContext(Dispatchers.IO) {
        if (!hasLocationPermission()) return@withContext null

        val cachedLoc = getFreshestCachedLocation()
        if (cachedLoc != null && isRecent(cachedLoc)) {
            return@withContext cachedLoc
        }

        // Ask the fused client and every enabled provider at once; the first non-null fix wins
        val freshLoc = withTimeoutOrNull(4_500L) {
            // A null location from any source is ignored, so if no source produces a fix, the
            // coroutine stays suspended until the timeout cancels it and withTimeoutOrNull gives
            // null.
            suspendCancellableCoroutine<Location?> { cont ->
                var isResumed = false
                // Cancelled once a fix arrives or the coroutine is cancelled, including by the 4.5
                // second timeout, so the fused request, the provider requests and the pre-R
                // listener all stop.
                val cancelSource = CancellationTokenSource()
                val signals = CopyOnWriteArrayList<CancellationSignal>()
                // Starts as a no-op so that stopRequests also works on R and above, where no
                // listener exists; only the pre-R branch replaces it.
                var removeListener: () -> Unit = {}
                fun stopRequests() { cancelSource.cancel(); signals.forEach { it.cancel() }; removeListener() }
                // Several sources can deliver a fix, so isResumed makes sure only the first
                // non-null one stops the requests and resumes the coroutine.
                fun tryResume(loc: Location?) {
                    if (!isResumed && loc != null) {
                        isResumed = true
                        stopRequests()
                        cont.resume(loc)
                    }
                }

                // Failures are dropped, so the race then depends on the platform providers or the
                // timeout.
                fusedClient.getCurrentLocation(
                    Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                    cancelSource.token
                ).addOnSuccessListener { location ->
                    tryResume(location)
                }.addOnFailureListener {
                }

                val manager = systemManager
                if (manager != null) {
                    // Disabled providers are filtered out; if none is enabled, only the fused
                    // request takes part in the race.
                    val availableProviders = listOf(
                        LocationManager.GPS_PROVIDER,
                        LocationManager.NETWORK_PROVIDER,
                        LocationManager.PASSIVE_PROVIDER
                    ).filter { manager.isProviderEnabled(it) }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // A signal holds one cancel listener, so each provider gets its own;
                        // stopRequests cancels them all.
                        val mainExecutor = ContextCompat.getMainExecutor(context)
                        for (provider in availableProviders) {
                            try {
                                // The signal is added to the list before the request starts, so
                                // stopRequests can cancel it; a provider that throws is skipped
                                // and the others still run.
                                manager.getCurrentLocation(provider, CancellationSignal().also { signals += it }, mainExecutor, Consumer { loc ->
                                    tryResume(loc)
                                })
                            } catch (e: Throwable) { }
                        }
                    } else {
                        val listener = object : LocationListener {
                            override fun onLocationChanged(loc: Location) {
                                manager.removeUpdates(this)
                                tryResume(loc)
                            }
                            @Deprecated("Deprecated in Java")
                            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                            override fun onProviderEnabled(provider: String) {}
                            override fun onProviderDisabled(provider: String) {}
                        }
                        // One listener is shared by all providers; the first update or
                        // stopRequests removes it from every provider at once.
                        removeListener = { manager.removeUpdates(listener) }
                        availableProviders.forEach { provider ->
                            try {
                                manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                            } catch (e: Throwable) { }
                        }
                    }
                }

                cont.invokeOnCancellation {
                    stopRequests()
                }
            }
        }

        // The HTTP lookup runs only after both the race and the cache give nothing, and it stays
        // on the IO dispatcher.
        return@withContext freshLoc ?: cachedLoc ?: fetchIpLocationFallback()
    }

    /**
     * Providers that throw or have no last-known fix are skipped; the fix with the largest time
     * wins, and the result is null if none is found.
     */
    private fun getFreshestCachedLocation(): Location? {
        val manager = systemManager ?: return null
        val locs = mutableListOf<Location>()
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER).forEach { provider ->
            try {
                val loc = manager.getLastKnownLocation(provider)
                if (loc != null) {
                    locs.add(loc)
                }
            } catch (e: Throwable) { }
        }
        return locs.maxByOrNull { it.time }
    }

    // A cached fix counts as recent for 45 minutes
    private fun isRecent(loc: Location): Boolean {
        // Example: a fix 44 minutes old gives 2,640,000 ms, which is below 2,700,000, so it is
        // recent; a fix time in the future gives a negative difference and also counts as recent.
        val diff = System.currentTimeMillis() - loc.time
        return diff < (45 * 60 * 1000L)
    }

    // Coarse position derived from the device's public IP; null on any failure
    private fun fetchIpLocationFallback(): Location? {
        return try {
            val url = URL(DefaultEndpoints.REVERSE_GEOCODE_BIGDATA)
            val connection = url.openConnection() as HttpURLConnection
            // The connect and read timeouts are 3 seconds each, which limits how long this last
            // stage can block.
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            connection.requestMethod = "GET"
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val json = connection.inputStream.bufferedReader().use { it.readText() }
                val obj = JSONObject(json)
                // NaN marks a missing or non-numeric field, so a reply without both coordinates
                // yields null.
                val lat = obj.optDouble("latitude", Double.NaN)
                val lon = obj.optDouble("longitude", Double.NaN)
                if (!lat.isNaN() && !lon.isNaN()) {
                    Location("ip_provider").apply {
                        latitude = lat
                        longitude = lon
                    }
                } else null
            } else null
        } catch (e: Throwable) {
            null
        }
    }
}
