package ru.lannolix.app

/**
 * Click callback that opens this deck through the view model.
 */
internal class OpenDeckAction(
    private val vm: LannolixViewModel,
    private val deck: Deck,
) : () -> Unit {

    override fun invoke() {
        vm.openDeck(deck)
    }
}
