package com.lorsario.cobrosnative1.data.remote

/**
 * One instalment of a loan. fecha is its due date, fecha_pago the moment it was paid.
 */
data class CuotaDto(
    val id: Int = 0,
    val numero_cuota: Int? = null,
    val fecha: String? = null,
    val valor: String? = null,
    val estado: String = "pendiente",
    val monto_pagado: String? = null,
    val fecha_pago: String? = null
)
