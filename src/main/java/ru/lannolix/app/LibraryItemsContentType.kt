/*
 * Maps a list index to the content type of that item.
 */
package ru.lannolix.app

internal class LibraryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
