/*
 * Renders the "today" card shown in a lazy list: a dark rounded surface holding a gradient box
 * with a label pill, the due count, a caption and a study button. The due count comes from the
 * nullable dashboard and falls back to 0 when it is null. The same fallback decides whether the
 * button is enabled. The button calls the view model's startStudy. Its label is built by
 * TodayScreenButtonContent(dash), whose returned composable lambda is invoked at once.
 */
package ru.lannolix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Today summary card: number of due cards and a button that starts a study session. */
@Composable
internal fun LazyItemScope.TodayItemContent(
    dash: Dashboard?,
    vm: LannolixViewModel,
) {
    // Surface clips its content to the 29 dp rounded shape, so the gradient box below gets the
    // same rounded corners.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(29.dp),
        color = Ink,
    ) {
        // Background is applied before padding, so the gradient fills the whole card, including
        // the 25 dp inset area.
        Box(
            Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(Ink, Color(0xFF4B3757))))
                .padding(25.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Pill(
                    "СЕГОДНЯ",
                    Color(0xFF61556C),
                    Color.White,
                )
                Spacer(Modifier.height(16.dp))
                // A null dashboard shows "0"; due = 5 shows "5".
                Text(
                    text = (dash?.due ?: 0).toString(),
                    color = Color.White,
                    fontSize = 58.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 64.sp,
                )
                Text(
                    text = "карточек ждут повторения",
                    color = Color(0xFFE5DDEB),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(21.dp))
                // Enabled only when the due count is above 0. A null dashboard or zero due cards
                // disables it and shows the disabled container colour.
                Button(
                    onClick = { vm.startStudy() },
                    enabled = (dash?.due ?: 0) > 0,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Terracotta,
                        disabledContainerColor = Color(0xFF6C5D70),
                    ),
                ) { TodayScreenButtonContent(dash)() }
            }
        }
    }
}
