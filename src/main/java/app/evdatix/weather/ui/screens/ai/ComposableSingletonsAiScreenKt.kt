/*
 * Supplies a ready-made lazy-list item that shows the AI service notice as small,
 * secondary-coloured text below an 8 dp gap.
 */
package app.evdatix.weather.ui.screens.ai

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evdatix.weather.R

/**
 * Held in an object, so the lambda is created once and shared by every list that adds it.
 */
internal object ComposableSingletonsAiScreenKt {

    // Service notice shown as a list item on the AI screen
    val serviceNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.ai_flame_service_notice),
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
