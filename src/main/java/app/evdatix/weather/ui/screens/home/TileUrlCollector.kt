/*
 * Starts one download for each emitted tile URL that is neither cached nor pending. Each decoded
 * bitmap goes into a snapshot map the UI observes, and the shared inFlight set stops duplicate
 * downloads across emissions.
 */
package app.evdatix.weather.ui.screens.home

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

import app.evdatix.weather.data.remote.MapTileClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class TileUrlCollector(
    private val tileCache: SnapshotStateMap<String, ImageBitmap>,
    private val inFlight: MutableSet<String>,
    private val scope: CoroutineScope,
    private val appContext: Context,
) :
    FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        value.forEach { url ->
            if (url !in tileCache && url !in inFlight) {
                // The URL is marked before the launch, so a repeat of it in the same or a later
                // list is skipped.
                inFlight += url
                scope.launch {
                    MapTileClient.bitmap(appContext, url)?.let { tileCache[url] = it }
                    // Once the cache grows past 256 tiles, drop entries until 200 remain.
                    if (tileCache.size > 256) {
                        // For example, with 257 entries this takes 57 keys in the key set's
                        // iteration order, leaving 200.
                        tileCache.keys.take(tileCache.size - 200).forEach { staleUrl ->
                            tileCache.remove(staleUrl)
                        }
                    }
                    // The URL is cleared even when the download gave null, so a later emission can
                    // try it again.
                    inFlight -= url
                }
            }
        }
    }
}
