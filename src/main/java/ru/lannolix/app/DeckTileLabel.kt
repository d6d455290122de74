package ru.lannolix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the deck tile's text button: "review" while cards are due, "done" otherwise.
 */
internal class DeckTileLabel(
    private val deck: Deck,
) {
    @Composable
    operator fun invoke() {
        // Text and colour share the due > 0 test, so a deck with zero due cards shows "done" in
        // moss.
        Text(
            if (deck.due > 0) "Повторить →" else "Готово ✓",
            color = if (deck.due > 0) DarkTerra else Moss
        )
    }
}
