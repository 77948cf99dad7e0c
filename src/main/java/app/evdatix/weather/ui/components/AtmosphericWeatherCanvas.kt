/*
 * Animated weather backdrop drawn on a single Compose Canvas behind other content, chosen by
 * WeatherCondition. Rain and snow particles are built once per condition and kept in unit
 * coordinates, where 0..1 spans the canvas. A LaunchedEffect frame loop moves them by the real
 * time between frames. Each frame's timestamp is written to frameTimeNanos. The Canvas reads that
 * timestamp, so every write triggers a redraw that scales particles to pixels and pulses the glow
 * and fog layers from it.
 */
package app.evdatix.weather.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap

import app.evdatix.weather.domain.model.WeatherCondition
import app.evdatix.weather.ui.theme.AppColors
import app.evdatix.weather.ui.theme.WeatherTheme

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/** Pojedynczy deszczowy particle w ukladzie wsp. [0..1] x [0..1]; speed in screen heights per second. */
private class RainParticle(
    var x: Float,
    var y: Float,
    val length: Float,
    val speed: Float,
    val alpha: Float,
)

/**
 * Snow flake in the same unit coordinates as rain; speed is screen heights per second, sway is a
 * horizontal pixel amplitude applied through sin(phase), and phase advances every frame.
 */
private class SnowParticle(
    var x: Float,
    var y: Float,
    val radius: Float,
    val speed: Float,
    val sway: Float,
    var phase: Float,
)

/**
 * Animowane warstwy atmosfery wyliczene per [WeatherCondition]:
 * - rain/thunderstorm/sleet: masowe linie spadajace,
 * - snow/hail: dryfujace plamy,
 * - clear day/night: pulsujaca poswiata,
 * - cloudy/fog: delikatna mgla gradient.
 *
 * Animuje per-frame wg czasu miedzy klatkami; calosc rysowana
 * na jednym `Canvas`.
 */
@Composable
fun AtmosphericWeatherCanvas(
    condition: WeatherCondition,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    /**
     * When disabled, nothing is composed: no particles, no frame loop, no canvas.
     */
    if (!enabled) return

    val colors = WeatherTheme.colors
    val primary = MaterialTheme.colorScheme.primary
    val secondary = MaterialTheme.colorScheme.secondary
    /**
     * Particle fields are plain vars that Compose does not observe, so writing this state each
     * frame is what makes the Canvas repaint.
     */
    val frameTimeNanos = remember { mutableLongStateOf(0L) }

    // Particle tworzone raz per condition.
    val rainParticles = remember(condition) {
        if (condition == WeatherCondition.RAIN ||
            condition == WeatherCondition.THUNDERSTORM ||
            condition == WeatherCondition.SLEET
        ) {
            // 110 drops with lengths of 16..34 px, speeds of 0.65..1.15 screen heights per second
            // and alpha 0.15..0.5.
            List(110) {
                RainParticle(
                    x = Random.nextFloat(),
                    y = Random.nextFloat(),
                    length = Random.nextFloat() * 18f + 16f,
                    speed = 0.65f + Random.nextFloat() * 0.5f,
                    alpha = Random.nextFloat() * 0.35f + 0.15f,
                )
            }
        } else emptyList()
    }
    val snowParticles = remember(condition) {
        if (condition == WeatherCondition.SNOW || condition == WeatherCondition.HAIL) {
            // 80 flakes with radius 1.8..4.6 px, speed 0.04..0.095 heights per second (about
            // 10..25 s to cross the screen) and sway 10..26 px.
            List(80) {
                SnowParticle(
                    x = Random.nextFloat(),
                    y = Random.nextFloat(),
                    radius = Random.nextFloat() * 2.8f + 1.8f,
                    speed = 0.04f + Random.nextFloat() * 0.055f,
                    sway = Random.nextFloat() * 16f + 10f,
                    phase = Random.nextFloat() * 2f * PI.toFloat(),
                )
            }
        } else emptyList()
    }

    // Petla frame-clock: przesuwa particle o czas miedzy klatkami (max 0.05 s).
    LaunchedEffect(condition) {
        // Zero marks the first frame, where there is no previous time, so only the timestamp is
        // stored.
        var lastFrame = 0L
        // Runs until the effect is cancelled, which happens on a condition change or when the
        // composable leaves composition.
        while (true) {
            withFrameNanos { frameTime ->
                if (lastFrame != 0L) {
                    // Nanoseconds to seconds, capped: a 16.7 ms frame gives 0.0167, while a 200 ms
                    // stall is cut to 0.05 so particles do not jump.
                    val dt = ((frameTime - lastFrame) / 1_000_000_000f).coerceAtMost(0.05f)
                    rainParticles.forEach { p ->
                        p.y += p.speed * dt
                        // Drifts left at 12% of fall speed, matching the leftward slant of the
                        // drawn streak.
                        p.x -= p.speed * 0.12f * dt
                        // The 0.1 margins let a streak leave the screen fully before it respawns
                        // above the top; x up to 1.2 refills the right side that leftward drift
                        // empties.
                        if (p.y > 1.1f || p.x < -0.1f) {
                            p.y = -0.1f
                            p.x = Random.nextFloat() * 1.2f
                        }
                    }
                    snowParticles.forEach { p ->
                        p.y += p.speed * dt
                        // 1.6 rad/s gives a sway cycle of about 3.9 s.
                        p.phase += 1.6f * dt
                        if (p.y > 1.1f) {
                            // Respawns just above the top at a fresh random x; phase carries on.
                            p.y = -0.05f
                            p.x = Random.nextFloat()
                        }
                    }
                }
                lastFrame = frameTime
                // Publishes the timestamp that the Canvas reads, which triggers the redraw.
                frameTimeNanos.longValue = frameTime
            }
        }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Seconds from the frame clock; it stays 0 until the first frame arrives.
        val time = frameTimeNanos.longValue / 1_000_000_000f

        when (condition) {
            WeatherCondition.CLEAR_DAY, WeatherCondition.CLEAR_NIGHT -> {
                val glowCol = if (condition == WeatherCondition.CLEAR_DAY) primary else secondary
                // Alpha swings between 0.04 and 0.12 with a period of about 7.9 s.
                val glowAlpha = 0.04f + (0.5f + 0.5f * sin(time * 0.8f)) * 0.08f
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(glowCol.copy(alpha = glowAlpha), Color.Transparent),
                        center = Offset(w * 0.82f, h * 0.12f),
                        radius = w * 0.85f,
                    ),
                    radius = w * 0.85f,
                    center = Offset(w * 0.82f, h * 0.12f),
                )
            }
            WeatherCondition.FOG, WeatherCondition.CLOUDY,
            WeatherCondition.PARTLY_CLOUDY_DAY, WeatherCondition.PARTLY_CLOUDY_NIGHT -> {
                // Shade swings between 0.06 and 0.13 with a period of about 12.6 s; the bottom
                // stop uses half of it.
                val shade = (0.5f + 0.5f * sin(time * 0.5f)) * 0.07f + 0.06f
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            secondary.copy(alpha = shade),
                            Color.Transparent,
                            primary.copy(alpha = shade * 0.5f),
                        ),
                        startY = 0f,
                        endY = h,
                    ),
                    topLeft = Offset.Zero,
                    size = Size(w, h),
                )
            }
            else -> { /* brak dodatkowej warstwy atmosferycznej */ }
        }

        // Deszcz
        if (rainParticles.isNotEmpty()) {
            // Fixed colour on a dark theme, primary otherwise.
            val rainCol = if (colors.isDark) Color(0xFFC4D5FF) else primary
            rainParticles.forEach { p ->
                val px = p.x * w
                val py = p.y * h
                drawLine(
                    color = rainCol.copy(alpha = p.alpha),
                    start = Offset(px, py),
                    end = Offset(px - 10f, py + p.length),
                    strokeWidth = 2f,
                    cap = StrokeCap.Round,
                )
            }
        }

        // Snieg
        if (snowParticles.isNotEmpty()) {
            val snowCol = if (colors.isDark) Color.White else Color(0xFF7A84B0)
            snowParticles.forEach { p ->
                val px = p.x * w + sin(p.phase) * p.sway
                val py = p.y * h
                drawCircle(
                    color = snowCol.copy(alpha = 0.78f),
                    radius = p.radius,
                    center = Offset(px, py),
                )
            }
        }
    }
}
