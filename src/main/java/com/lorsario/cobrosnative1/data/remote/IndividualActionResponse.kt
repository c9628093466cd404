/*
 * Holds a success flag, optional message or error text, and an optional saldo_actual number.
 */
package com.lorsario.cobrosnative1.data.remote

data class IndividualActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val saldo_actual: Double? = null
)
