/*
 * Maps a list index to that item's key through the supplied key function.
 */
package ru.lannolix.app

class TodayItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }

}
