package ru.lannolix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Content of one library list item: a [DeckTile] with remembered open and study actions. */
internal class LibraryItemContent(
    private val items: List<Any?>,
    private val vm: LannolixViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if an item in the list is not a Deck.
        val deck = items[index] as Deck
        // Callbacks are rebuilt only when vm or the deck changes, so DeckTile gets the same
        // instances across recompositions.
        val onOpen = remember(vm, deck) { OpenDeckAction(vm, deck) }
        val onStudy = remember(vm, deck) { StartStudyAction(vm, deck) }
        DeckTile(deck, onOpen, onStudy)
    }
}
