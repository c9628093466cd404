/*
 * One abono: its id, amount text and registration date text.
 */
package com.lorsario.cobrosnative1.data.remote

data class AbonoDto(
    val id: Int = 0,
    val monto: String? = null,
    val fecha_registro: String? = null
)
