package ru.lannolix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content of the start button on the today screen: play icon and a label depending on due cards.
 */
internal class TodayScreenButtonContent(
    private val dash: Dashboard?,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p1: RowScope, composer: Composer, changed: Int) {
        val dirty = changed
        // Bits 0x11 equal to 16 mean no argument changed, so while the composer is skipping the
        // previous content is reused.
        if ((dirty and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1661772754, changed, -1, "ru.lannolix.app.TodayScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreens.kt:164)")
        }
        Icon(Icons.Outlined.PlayArrow, contentDescription = null)
        // Keeps an 8 dp gap between icon and label.
        Spacer(Modifier.width(8.dp))
        // A null dashboard counts as zero due cards, so the label shows the all-reviewed text.
        Text(
            if ((dash?.due ?: 0) > 0) "Начать тренировку" else "Пока всё повторено"
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
