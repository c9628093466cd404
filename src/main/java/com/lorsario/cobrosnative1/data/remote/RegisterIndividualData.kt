/*
 * Registration result data in which only empresa_id and cobro_id are non-nullable and all other
 * fields may be null.
 */
package com.lorsario.cobrosnative1.data.remote

data class RegisterIndividualData(
    val empresa_id: Int,
    val cobro_id: Int,
    val cobro_nombre: String?,
    val usuario: String?,
    val pin: String?,
    val nombre: String?,
    val email: String?,
    val telefono: String?,
    val moneda: String?,
    val pais: String?,
    val plan: String?
)
