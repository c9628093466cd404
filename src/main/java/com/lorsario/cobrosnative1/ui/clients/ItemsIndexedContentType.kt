/*
 * Content-type function for indexed lazy items: it checks the index against items, then returns
 * null for every item.
 */
package com.lorsario.cobrosnative1.ui.clients

import kotlin.jvm.internal.Lambda

class ItemsIndexedContentType(
    private val items: List<Any>
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    public override fun invoke(
        index: Int
    ): Any? {
        items.get(index)
        return null
    }
}
