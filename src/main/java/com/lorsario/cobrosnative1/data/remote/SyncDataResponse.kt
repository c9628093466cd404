/*
 * Reply to a sync call, carrying the client and loan lists, currency labels and optional settings.
 */
package com.lorsario.cobrosnative1.data.remote

data class SyncDataResponse(
    val success: Boolean,
    val timestamp: Long,
    val count: Int,
    val clientes: List<ClienteDto>?,
    val loans: List<PrestamoDetalleData>?,
    val error: String?,
    val caja_actual: String?,
    val ultima_liquidada: String?,
    val moneda_simbolo: String?,
    val moneda_nombre: String?,
    val config: CobroConfigDto? = null,
    val deleted_loans: List<Int>? = null,
    val deleted_clients: List<Int>? = null
)
