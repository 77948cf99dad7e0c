package app.evdatix.weather.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// Universal radius vocabulary - concrete values per token
object AppShapes {
    /**
     * Percent-based, so corners stay half the height at any size, giving fully round ends.
     */
    val pill = RoundedCornerShape(50)
    val card = RoundedCornerShape(28.dp)
    val input = RoundedCornerShape(20.dp)
    val dialog = RoundedCornerShape(24.dp)
}
