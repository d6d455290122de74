package ru.lannolix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Wraps RecallPanel as lazy item content.
 */
private class RecallPanelItem(
    private val vm: LannolixViewModel
)    : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        RecallPanel(vm)
    }
}
