/*
 * Draws a two-button switch between the answer-choice and recall study modes on a Dust-colored
 * rounded surface. Each button's selected flag comes from vm.recallMode, so exactly one is
 * highlighted. Clicking a button calls selectRecallMode with that button's boolean.
 */
package ru.lannolix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ModeSwitchItem(private val vm: LannolixViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = Dust
        ) {
            Row(
                modifier = Modifier.padding(5.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {

                // weight(1f) on both buttons splits the row evenly after the 8 dp gap. For
                // example, 300 dp of inner width gives each button 146 dp.
                StudyModeButton(
                    title = "Выбрать ответ",
                    selected = !vm.recallMode,
                    onClick = { vm.selectRecallMode(false) },
                    modifier = Modifier.weight(1f)
                )
                StudyModeButton(
                    title = "Вспомнить самому",
                    selected = vm.recallMode,
                    onClick = { vm.selectRecallMode(true) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }


}
