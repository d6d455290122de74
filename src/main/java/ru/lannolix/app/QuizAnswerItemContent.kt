package ru.lannolix.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shows the answer block once the quiz has been answered.
@Composable
internal fun LazyItemScope.QuizAnswerItemContent(
    columnScope: ColumnScope,
    vm: LannolixViewModel,
) {
    // Called through the ColumnScope receiver for the column's animation; the answer stays hidden
    // while quizAnswer is null.
    columnScope.AnimatedVisibility(
        visible = vm.quizAnswer != null,
        content = StudyQuizAnswerContent(vm),
    )
}
