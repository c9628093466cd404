package com.lorsario.cobrosnative1.ui.clients

/**
 * Index must be within items; contentType receives that element.
 */
internal class ManualRouteItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
