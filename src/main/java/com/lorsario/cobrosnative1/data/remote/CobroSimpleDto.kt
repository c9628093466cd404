/*
 * A cobro's id and name, as listed in LoginResponse.cobros.
 */
package com.lorsario.cobrosnative1.data.remote

data class CobroSimpleDto(
    val id: Int,
    val nombre_cobro: String
)
