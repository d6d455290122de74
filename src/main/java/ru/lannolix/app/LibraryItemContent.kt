package ru.lannolix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlin.jvm.internal.Lambda

/** Content of one library list item: a [DeckTile] with remembered open and study actions. */
internal class LibraryItemContent(
    private val items: List<Any?>,
    private val vm: LannolixViewModel,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // If the caller left the scope bits unset, compare scope now: 0b0100 marks changed, 0b0010
        // unchanged.
        val dirty = when {
            (changed and 0b0110) == 0 -> changed or (if (composer.changed(scope)) 0b0100 else 0b0010)
            else -> changed
        }
        // Same check for index, written to bits 4 and 5.
        val dirty1 = when {
            (changed and 0b00110000) == 0 -> dirty or (if (composer.changed(index)) 0b00100000 else 0b00010000)
            else -> dirty
        }
        // Skips only when the flags mark scope and index unchanged and bit 0 is clear.
        if (composer.shouldExecute((dirty1 and 0b10010011) != 0b10010010, dirty1 and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty1, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws if an item in the list is not a Deck.
            val d = items[index] as Deck
            composer.startReplaceGroup(-1627134938)
            composer.startReplaceGroup(917343540)
            // Callbacks are rebuilt only when vm or the deck changes, so DeckTile gets the same
            // instances across recompositions.
            val invalid = composer.changedInstance(vm) or composer.changed(d)
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = OpenDeckAction(vm, d)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST") val onOpen = rememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            // A separate group keeps the second remembered callback in its own slot.
            composer.startReplaceGroup(917344278)
            val invalid1 = composer.changedInstance(vm) or composer.changed(d)
            var rememberedValue1 = composer.rememberedValue()
            if (invalid1 || rememberedValue1 === Composer.Empty) {
                rememberedValue1 = StartStudyAction(vm, d)
                composer.updateRememberedValue(rememberedValue1)
            }
            @Suppress("UNCHECKED_CAST") val onStudy = rememberedValue1 as Function0<Unit>
            composer.endReplaceGroup()
            DeckTile(d, onOpen, onStudy, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
