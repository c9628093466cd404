package com.lorsario.cobrosnative1.data.remote

/**
 * A loan with its cuotas, abonos and multas, as prestamo_detalle and the loans of sync_data send
 * it. Amounts are text; updated_at and deleted_at are epoch numbers.
 */
data class PrestamoDetalleData(
    val id: Int,
    val cliente_id: Int? = null,
    val cobro_id: Int? = null,
    val empresa_id: Int? = null,
    val estado: String? = null,
    val codigo_prestamo: String? = null,
    val cedula: String? = null,
    val cliente: String? = null,
    val negocio: String? = null,
    val telefono: String? = null,
    val direccion: String? = null,
    val fecha_prestamo: String? = null,
    val fecha_terminar: String? = null,
    val monto: String? = null,
    val cuotas: Int? = null,
    val interes: String? = null,
    val valor_cuota: String? = null,
    val abonos: String? = null,
    val deuda: String? = null,
    val dias_atraso: Int? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val cuotas_list: List<CuotaDto>? = null,
    val abonos_list: List<AbonoDto>? = null,
    val multas_list: List<MultaDto>? = null,
    val total_multas: String? = null,
    val updated_at: Long? = null,
    val deleted_at: Long? = null
)
