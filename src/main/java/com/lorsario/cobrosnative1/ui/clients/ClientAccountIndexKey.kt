/*
 * Adapts a per-item key function to take a list index, reading items by position.
 */
package com.lorsario.cobrosnative1.ui.clients

class ClientAccountIndexKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
