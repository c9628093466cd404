package com.lorsario.cobrosnative1.ui.clients

// Traduce el índice de la lista a la clave calculada por la función key.
class ItemKeyLambda(
    val key: (Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must fall within items; an index out of range throws.
     */
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
