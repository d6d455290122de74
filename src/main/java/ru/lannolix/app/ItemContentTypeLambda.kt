package ru.lannolix.app

class ItemContentTypeLambda(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    // Items carry no content type; the item is still looked up.
    operator override fun invoke(index: Int): Any? {
        // An out-of-range index throws here rather than quietly returning null.
        items[index]
        return null
    }
}
