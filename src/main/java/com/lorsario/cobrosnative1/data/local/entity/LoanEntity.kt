package com.lorsario.cobrosnative1.data.local.entity

/**
 * Only id is required. Amounts such as monto and deuda are kept as strings, the cuotas, abonos and
 * multas lists as JSON text, and updated_at and deleted_at default to null.
 */
data class LoanEntity(
    val id: Int,
    val cliente_id: Int?,
    val cobro_id: Int? = null,
    val empresa_id: Int? = null,
    val codigo_prestamo: String?,
    val cedula: String?,
    val cliente: String?,
    val negocio: String?,
    val telefono: String?,
    val direccion: String?,
    val fecha_prestamo: String?,
    val fecha_terminar: String?,
    val monto: String?,
    val cuotas: Int?,
    val interes: String?,
    val valor_cuota: String?,
    val abonos: String?,
    val deuda: String?,
    val dias_atraso: Int?,
    val lat: Double?,
    val lng: Double?,
    // Campos de detalle
    val cuotas_list_json: String?,
    val abonos_list_json: String?,
    val multas_list_json: String?,
    val total_multas: String?,
    val estado: String?,
    val updated_at: Long? = null,
    val deleted_at: Long? = null
)
