package ru.lannolix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Label of the deck tile's text button: "review" while cards are due, "done" otherwise.
 */
internal class DeckTileLabel(
    private val deck: Deck,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        val dirty = changed
        // Bits 0x11 equal to 16 mean no argument changed, so while the composer is skipping the
        // previous label is kept.
        if ((dirty and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(548237051, changed, -1, "ru.lannolix.app.DeckTile.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreens.kt:305)")
        }
        // Text and colour share the due > 0 test, so a deck with zero due cards shows "done" in
        // moss.
        Text(
            if (deck.due > 0) "Повторить →" else "Готово ✓",
            color = if (deck.due > 0) darkTerra else moss
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
