/*
 * Adapts a per-item content-type function to take a list index, reading items by position.
 */
package com.lorsario.cobrosnative1.ui.clients

class ClientAccountIndexContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
