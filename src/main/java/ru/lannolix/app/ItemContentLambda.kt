/*
 * Draws the quiz option at index, titled items[index], disabled while vm.studyBusy is true.
 */
package ru.lannolix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.ItemContentLambda(
    items: List<String>,
    vm: LannolixViewModel,
    index: Int,
) {
    // Keyed on vm and index, so recomposition reuses one click handler until either changes.
    val onClick =
        remember(
            vm,
            index,
        ) {
            StudyQuizOptionClick(vm, index)
        }
    QuizOption(
        index = index,
        title = items[index],
        result = vm.quizAnswer,
        enabled = !vm.studyBusy,
        onClick = onClick,
    )
}
