package com.lorsario.cobrosnative1.ui.clients

/**
 * Outcome of an action on the route screen, shown under its search field: esError picks the red
 * tone (as for "clear the search before moving the order"), otherwise mint.
 */
internal data class ResultadoAccionCobro(
    val esError: Boolean,
    val mensaje: String
)
