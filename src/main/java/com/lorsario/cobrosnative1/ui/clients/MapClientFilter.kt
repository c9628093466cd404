package com.lorsario.cobrosnative1.ui.clients

/** Filtro del mapa de clientes. */
enum class MapClientFilter {
    /**
     * Reordering these constants changes their ordinal values and the order of entries.
     */
    TODOS,
    CON_PRESTAMO_ACTIVO,
    PENDIENTES_HOY
}
