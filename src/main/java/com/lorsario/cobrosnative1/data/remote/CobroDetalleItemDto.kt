/*
 * Holds one payment detail row from JSON; amount, time and date stay raw strings, so callers must
 * parse them.
 */
package com.lorsario.cobrosnative1.data.remote

data class CobroDetalleItemDto(
    val nombre: String?,
    val apellido: String?,
    val monto: String?,
    val hora: String?,
    val fecha_full: String?,
    val descripcion: String?,
    val estado: String? = null,
    val tipo: String? = null,
    val prestamo_id: Int? = null,
    val cedula: String? = null
)
