package com.lorsario.cobrosnative1.ui.clients

// Traduce el índice de la lista al tipo de contenido del elemento.
class ItemContentTypeLambda(
    val contentType: (Any) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key lambda; the result may be null.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
