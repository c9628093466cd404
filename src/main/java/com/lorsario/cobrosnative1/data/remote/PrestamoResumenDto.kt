/*
 * Loan summary model in which monto and saldo are read through FlexibleStringAdapter rather than
 * as plain strings.
 */
package com.lorsario.cobrosnative1.data.remote

import com.google.gson.annotations.JsonAdapter

data class PrestamoResumenDto(
    val id: Int,
    val codigo_prestamo: String?,
    val fecha: String?,
    @JsonAdapter(FlexibleStringAdapter::class) val monto: String?,
    @JsonAdapter(FlexibleStringAdapter::class) val saldo: String?,
    val estado: String
)
