/*
 * Lazy-list item wrapper that shows RecallPanel for its view model; the scope is unused.
 */
package ru.lannolix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RecallPanelItem(
    private val vm: LannolixViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RecallPanel(vm)
    }
}
