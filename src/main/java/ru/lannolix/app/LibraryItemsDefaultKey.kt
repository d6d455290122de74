package ru.lannolix.app

/** Default content type of a list item: none. */
internal object LibraryItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returning null gives every item the same, unspecified content type.
     */
    override fun invoke(item: Any?): Any? = null
}
