package ru.lannolix.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content of the start button on the today screen: play icon and a label depending on due cards.
 */
internal class TodayScreenButtonContent(
    private val dash: Dashboard?,
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Outlined.PlayArrow, contentDescription = null)
        // Keeps an 8 dp gap between icon and label.
        Spacer(Modifier.width(8.dp))
        // A null dashboard counts as zero due cards, so the label shows the all-reviewed text.
        Text(
            if ((dash?.due ?: 0) > 0) "Начать тренировку" else "Пока всё повторено"
        )
    }
}
