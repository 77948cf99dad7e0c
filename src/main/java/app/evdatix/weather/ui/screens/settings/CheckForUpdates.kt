package app.evdatix.weather.ui.screens.settings

import androidx.compose.runtime.MutableState
import app.evdatix.weather.data.update.UpdateChecker

/** Fetch the latest release and derive the [UpdateState] to surface. */
internal suspend fun checkForUpdates(updateState: MutableState<UpdateState>, installedVersion: String) {
    updateState.value = UpdateState.Checking
    // Any thrown error becomes Failed below instead of propagating to the caller.
    val releaseResult = runCatching { UpdateChecker.fetchLatestRelease() }
    val release = releaseResult.getOrNull()
    updateState.value = when {
        releaseResult.isFailure -> UpdateState.Failed
        // A successful fetch that returns null is reported as NoRelease, not as a failure.
        release == null -> UpdateState.NoRelease
        // The release tag is compared against the installed app's version name.
        UpdateChecker.isNewer(release.tagName, installedVersion) ->
            UpdateState.Available(release.tagName, release.htmlUrl)
        else -> UpdateState.UpToDate
    }
}
