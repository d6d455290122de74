package ru.lannolix.app

/**
 * Click callback that starts studying this deck through the view model.
 */
internal class StartStudyAction(
    private val vm: LannolixViewModel,
    private val deck: Deck,
) : () -> Unit {

    override fun invoke() {
        vm.startStudy(deck)
    }
}
