package com.lorsario.cobrosnative1.data.remote

/**
 * The cobro's figures of the day and the week, as cobro_detalle sends them. It is also cached as
 * JSON in TokenStore and read back by the results flow.
 */
data class CobroDetalleData(
    val det_cobrado_hoy: List<CobroDetalleItemDto>? = null,
    val det_ventas_hoy: List<CobroDetalleItemDto>? = null,
    val det_gastos_hoy: List<CobroDetalleItemDto>? = null,
    val det_cobrado_semana: List<CobroDetalleItemDto>? = null,
    val det_ventas_semana: List<CobroDetalleItemDto>? = null,
    val det_gastos_semana: List<CobroDetalleItemDto>? = null,
    val estimado_cobrar: String? = null,
    val caja_actual: String? = null,
    val ultima_liquidada: String? = null,
    val total_cobrado_liquidada: String? = null,
    val clientes_total_count: Int? = null
)
