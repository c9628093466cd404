/*
 * Turns a two-argument key function into a one-argument one by looking up the item at the given
 * index and passing the index and the item to key.
 */
package com.lorsario.cobrosnative1.ui.clients

import kotlin.jvm.internal.Lambda

class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : Lambda<Any>(1),
    Function1<Int, Any> {

    public override fun invoke(index: Int): Any {
        return key.invoke(
            index,
            items.get(index)
        )
    }

}
