/*
 * Turns an item-based contentType lambda into an index-based one by looking up items[index].
 */
package com.lorsario.cobrosnative1.ui.results

class HistoryItemsContentType (private val contentType: (Any?) -> Any?,
    private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
