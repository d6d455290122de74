/*
 * Callback that passes its fixed deck to vm.openDeck when invoked.
 */
package ru.lannolix.app

internal class OpenDeckAction(
    private val vm: LannolixViewModel,
    private val deck: Deck,
) : () -> Unit {
    override fun invoke() {
        vm.openDeck(deck)
    }
}
