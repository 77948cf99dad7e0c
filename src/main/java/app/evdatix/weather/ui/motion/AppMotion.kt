/*
 * Shared animation settings: both tween factories use the same smooth easing curve and differ only
 * in default duration, 260 ms versus 180 ms.
 */
package app.evdatix.weather.ui.motion

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

object AppMotion {

    val smoothCubicEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val standardCubicEasing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

    fun <T> cubicSpec(durationMillis: Int = 260) = tween<T>(
        durationMillis = durationMillis,
        easing = smoothCubicEasing,
    )

    fun <T> fastSpec(durationMillis: Int = 180) = tween<T>(
        durationMillis = durationMillis,
        easing = smoothCubicEasing,
    )
}
