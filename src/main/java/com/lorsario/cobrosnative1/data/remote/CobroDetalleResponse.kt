/*
 * Wraps CobroDetalleData; success stays false when the key is absent.
 */
package com.lorsario.cobrosnative1.data.remote

data class CobroDetalleResponse(
    val success: Boolean = false,
    val data: CobroDetalleData? = null,
    val error: String? = null
)
