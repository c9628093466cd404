/*
 * Credit limit and amount still available, both optional, plus error.
 */
package com.lorsario.cobrosnative1.data.remote

data class GetCupoResponse(
    val success: Boolean = false,
    val cupo_limite: Double? = null,
    val disponible: Double? = null,
    val error: String? = null
)
