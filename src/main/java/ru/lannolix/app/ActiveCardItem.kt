/*
 * Renders the card being studied as a white rounded surface inside a lazy list item.
 * ActiveCardItem passes ActiveCardContent in as the surface body. That content stacks
 * CardHeaderContent and CardStudyContent in a padded column. Each helper returns a composable
 * lambda, so the trailing () is what actually emits its content.
 */
package ru.lannolix.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Item content for the card on screen; called from a LazyColumn item with that item's scope.
 */
internal class ActiveCardItem(
    private val activeCard: StudyCard,
    private val vm: LannolixViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Surface(shape = RoundedCornerShape(27.dp), color = Color.White, content = ActiveCardContent(activeCard, vm))
    }
}

@Composable
private fun CardHeaderContent(card: StudyCard, vm: LannolixViewModel): @Composable ColumnScope.() -> Unit = {
    CardHeader(card, minusReverseEnabled = !vm.studyAnswered, plusReverseEnabled = true, onMinusReverse = { vm.toggleStudyMode() }, onPlusReverse = { vm.toggleStudyMode() })
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun CardStudyContent( vm: LannolixViewModel): @Composable ColumnScope.() -> Unit = {
    when { vm.studyCanJudge -> {
        if (vm.recallMode) {
           RecallPanel(vm)
        } else {
            QuizActionsContent(vm)()
        }
    }vm.studyBusy -> {
        LoadingLine()
        Spacer(Modifier.height(16.dp))
    }
        else -> EmptyState()
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun ActiveCardContent(activeCard: StudyCard, vm: LannolixViewModel): @Composable ()->Unit = {
    Column(modifier = Modifier.padding(24.dp)) {
        CardHeaderContent(activeCard, vm)()

        CardStudyContent(vm)()
    }
}
