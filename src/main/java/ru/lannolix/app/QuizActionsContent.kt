/*
 * Shows the placeholder panel used while the four answer options are loading or unavailable. Both
 * captions switch on vm.quizUnavailable. vm.studyBusy decides between a progress bar and a button
 * that calls fetchQuiz to request the options again. A bottom text button always offers to switch
 * to recall mode instead. Callers must invoke the returned lambda for anything to appear.
 */
package ru.lannolix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun QuizActionsContent(vm: LannolixViewModel): @Composable () -> Unit {
    return {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                if (vm.quizUnavailable) "Варианты пока готовятся" else "Открываем четыре варианта…",
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (vm.quizUnavailable) "Можно попробовать ещё раз или ответить по памяти." else "Один правильный ответ, три похожих неверных.",
                color = Muted,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(14.dp))
            // While studyBusy is true the refresh button is hidden, so no new fetchQuiz can start
            // from this panel until the current work ends.
            if (vm.studyBusy) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = Terracotta,
                    trackColor = Dust
                )
            } else {
                SecondaryButton("Обновить варианты", { vm.fetchQuiz() })
            }
            Spacer(Modifier.height(9.dp))
            TextButton(onClick = { vm.selectRecallMode(true) }) { studyActionLabel() }
        }
    }
}
