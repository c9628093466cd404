/*
 * One multa of a loan; its amount and date stay as text.
 */
package com.lorsario.cobrosnative1.data.remote

data class MultaDto(
    val id: Int = 0,
    val monto: String? = null,
    val detalle: String? = null,
    val fecha: String? = null
)
