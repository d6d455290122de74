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
    val option = items[index]
    val answer = vm.quizAnswer
    val enabled = !vm.studyBusy
    // Kept across recompositions and rebuilt when vm or index changes, so each option keeps its
    // own click handler.
    val function0 =
        remember(
            vm,
            index,
        ) {
            StudyQuizOptionClick(vm, index)
        }
    QuizOption(
        index = index,
        title = option,
        result = answer,
        enabled = enabled,
        onClick = function0,
    )
}
