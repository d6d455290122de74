/*
 * Callback that passes its fixed deck to vm.startStudy when invoked.
 */
package ru.lannolix.app

internal class StartStudyAction(
    private val vm: LannolixViewModel,
    private val deck: Deck,
) : () -> Unit {
    override fun invoke() {
        vm.startStudy(deck)
    }
}
