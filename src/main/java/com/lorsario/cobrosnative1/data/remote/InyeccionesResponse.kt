/*
 * Response wrapper whose fields all have defaults: success, InyeccionDto list, total, message.
 */
package com.lorsario.cobrosnative1.data.remote

data class InyeccionesResponse(
    val success: Boolean = false,
    val data: List<InyeccionDto>? = null,
    val total: Double? = null,
    val message: String? = null
)
