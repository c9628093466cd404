/*
 * Maps a list index to the key lambda's result for items[index].
 */
package com.lorsario.cobrosnative1.ui.results

class HistoryItemsKey (private val key: (Any?) -> Any?,
    private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? =
        key(items[index])
}
