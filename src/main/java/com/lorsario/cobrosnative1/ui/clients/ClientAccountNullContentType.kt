/*
 * Content-type function that maps any list item to null.
 */
package com.lorsario.cobrosnative1.ui.clients

object ClientAccountNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
