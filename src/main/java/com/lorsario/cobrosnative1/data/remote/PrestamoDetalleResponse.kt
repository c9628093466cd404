/*
 * Wraps a loan detail reply: success flag, optional data, optional error.
 */
package com.lorsario.cobrosnative1.data.remote

data class PrestamoDetalleResponse(
    val success: Boolean = false,
    val data: PrestamoDetalleData? = null,
    val error: String? = null
)
