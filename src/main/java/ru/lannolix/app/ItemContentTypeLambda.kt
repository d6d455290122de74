package ru.lannolix.app

class ItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Items carry no content type; the item is still looked up.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here rather than quietly returning null.
        items[index]
        return null
    }
}
