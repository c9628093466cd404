package com.lorsario.cobrosnative1.ui.clients

/**
 * Index must be within items; key receives that element.
 */
internal class ManualRouteItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
