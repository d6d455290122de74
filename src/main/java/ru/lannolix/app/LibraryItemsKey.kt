package ru.lannolix.app

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to its item's key; index must lie within items.
 */
internal class LibraryItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
