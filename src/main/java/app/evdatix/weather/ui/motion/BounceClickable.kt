/*
 * Makes an element clickable with a shrink-on-press effect, driven by one interaction source
 * shared by the click handler and the scale animation.
 */
package app.evdatix.weather.ui.motion

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale

fun Modifier.bounceClickable(minScale: Float = 0.96f, onClick: () -> Unit): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    // While pressed, the scale animates to minScale (0.96 by default) and returns to 1 on release,
    // over 180 ms each way.
    val scaleValue by animateFloatAsState(
        targetValue = if (isPressed) minScale else 1f,
        animationSpec = AppMotion.fastSpec(),
        label = "CubicScale",
    )
    // No ripple is drawn, so the scale change is the only press feedback.
    scale(scaleValue).clickable(
        interactionSource = source,
        indication = null,
        onClick = onClick,
    )
}
