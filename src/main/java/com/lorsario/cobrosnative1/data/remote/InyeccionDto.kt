/*
 * Holds a required id and optional fecha, detalle and monto, with monto stored as a string rather
 * than a number.
 */
package com.lorsario.cobrosnative1.data.remote

data class InyeccionDto(
    val id: Int,
    val fecha: String? = null,
    val detalle: String? = null,
    val monto: String? = null
)
