package com.lorsario.cobrosnative1.ui.clients

/**
 * A copy of the list with the element at from moved to to; the others keep their order.
 */
internal fun <T> List<T>.reordered(from: Int, to: Int): List<T> =
    toMutableList().apply { add(to, removeAt(from)) }
