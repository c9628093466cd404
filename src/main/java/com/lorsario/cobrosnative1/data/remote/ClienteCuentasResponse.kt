package com.lorsario.cobrosnative1.data.remote

/**
 * A client's active loans and credit limit. config_cobro, when present, overrides the cobro's
 * loan settings for this client.
 */
data class ClienteCuentasResponse(
    val success: Boolean = false,
    val activos: List<PrestamoResumenDto>? = null,
    val cupo_limite: Double? = null,
    val config_cobro: ConfigCobroDto? = null,
    val error: String? = null
)
