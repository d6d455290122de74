/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package ru.lannolix.app

class TodayItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }

}
