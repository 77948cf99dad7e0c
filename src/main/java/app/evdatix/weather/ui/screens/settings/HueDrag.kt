/*
 * Turns drags on a circular hue picker into an angle from 0 up to 360 degrees, stored in the
 * shared hue state.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.sqrt

// Map a drag on the hue ring to the matching hue angle.
internal suspend fun PointerInputScope.detectHueDrag(hue: MutableFloatState) {
    detectDragGestures { change, _ ->
        val cx = size.width / 2f
        val cy = size.height / 2f
        val dx = change.position.x - cx
        val dy = change.position.y - cy
        val dist = sqrt(dx * dx + dy * dy)
        val outer = min(size.width, size.height) / 2f
        val ring = outer - 32.dp.toPx()
        // Only the 32 dp band inside the edge counts: a 200 px square at density 1 accepts
        // distances of 68–100 px.
        if (dist in ring..outer) {
            val angle = Math.toDegrees(kotlin.math.atan2(dy.toDouble(), dx.toDouble())).toFloat()
            // Negative atan2 results are wrapped, so −90 (straight up) becomes 270.
            hue.floatValue = if (angle < 0f) angle + 360f else angle
        }
    }
}
