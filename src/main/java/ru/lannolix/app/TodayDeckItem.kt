/*
 * Renders the list entry at an index as a DeckTile whose open and study callbacks are bound to the
 * view model.
 */
package ru.lannolix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class TodayDeckItem(
    private val items: List<Any?>,
    private val vm: LannolixViewModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a Deck.
        val deck = items[index] as Deck
        DeckTile(
            deck = deck,
            onOpen = remember(vm, deck) { OpenDeckAction(vm, deck) },
            onStudy = remember(vm, deck) { StartStudyAction(vm, deck) }
        )
    }

}
