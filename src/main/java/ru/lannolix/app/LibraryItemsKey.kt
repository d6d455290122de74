/*
 * Maps a list index to the key computed for that item.
 */
package ru.lannolix.app

internal class LibraryItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
