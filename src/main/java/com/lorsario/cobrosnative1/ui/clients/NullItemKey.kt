/*
 * A singleton function object that maps every item to null and ignores its argument.
 */
package com.lorsario.cobrosnative1.ui.clients

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
