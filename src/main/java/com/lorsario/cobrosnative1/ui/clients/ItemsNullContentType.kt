package com.lorsario.cobrosnative1.ui.clients

// Default content type for list items: no content type.
object ItemsNullContentType : Function1<Any?, Any?> {
    /**
     * Ignores the item, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
