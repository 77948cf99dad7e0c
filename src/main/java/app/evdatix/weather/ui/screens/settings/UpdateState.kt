/*
 * Models each stage of an update check; only Available carries data, a release tag name and its
 * URL.
 */
package app.evdatix.weather.ui.screens.settings

internal sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object NoRelease : UpdateState
    data object UpToDate : UpdateState
    data object Failed : UpdateState
    data class Available(val tagName: String, val htmlUrl: String) : UpdateState
}
