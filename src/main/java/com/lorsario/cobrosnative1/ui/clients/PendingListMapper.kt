package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.model.PendingClientSimple
import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * PendingListMapper – mapeo de clientes a la lista de pendientes del historial.
 */
internal object PendingListMapper {

    /**
     * Resuelve el nombre de un cliente con fallback a ID.
     * Si el nombre resultante está en blanco → "Cliente #[cid]".
     * Une nombre y apellido con " ", omitiendo los nulos.
     */
    fun resolveClientName(nombre: String?, apellido: String?, cid: Int): String =
        listOfNotNull(nombre, apellido).joinToString(" ").trim().ifBlank { "Cliente #$cid" }

    /**
     * Clientes con préstamo activo que aún no han pagado hoy.
     * El conjunto de IDs no interviene en el resultado.
     */
    @Suppress("UNUSED_PARAMETER")
    fun toPendingList(clients: List<ClienteDto>, ids: Set<Int>): List<PendingClientSimple> =
        clients.asSequence()
            .filter { dto -> !dto.ha_pagado_hoy && dto.has_active_loan }
            .map { dto ->
                PendingClientSimple(
                    dto.id,
                    resolveClientName(dto.nombre, dto.apellido, dto.id),
                    dto.cedula,
                    dto.atraso_count ?: 0,
                    dto.negocio,
                    null
                )
            }
            .toList()
}
