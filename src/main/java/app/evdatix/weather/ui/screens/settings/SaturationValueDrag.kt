/*
 * Turns drags over a square into saturation and value fractions, each kept between 0 and 1.
 */
package app.evdatix.weather.ui.screens.settings

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

// Track finger position inside the saturation/value square and update both
// — left/right = saturation (0→1), top/bottom = value (1→0).
internal suspend fun PointerInputScope.detectSaturationValueDrag(
    saturation: MutableFloatState,
    value: MutableFloatState,
) {
    detectDragGestures { change, _ ->
        val w = size.width.toFloat()
        val h = size.height.toFloat()
        // Zero-sized areas are skipped, so the divisions below never divide by zero.
        if (w > 0 && h > 0) {
            saturation.floatValue = (change.position.x / w).coerceIn(0f, 1f)
            // Clamping keeps out-of-bounds drags in range: y = −10 on a 100 px tall area gives
            // 1.1, stored as 1.
            value.floatValue = (1f - change.position.y / h).coerceIn(0f, 1f)
        }
    }
}
