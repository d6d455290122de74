package ru.lannolix.app

import kotlin.jvm.internal.Lambda

/** Default content type of a list item: none. */
internal object LibraryItemsDefaultKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Returning null gives every item the same, unspecified content type.
     */
    override fun invoke(item: Any?): Any? = null
}
