/*
 * Holds lending configuration parsed by Gson; snake_case property names match the JSON keys
 * directly.
 */
package com.lorsario.cobrosnative1.data.remote

import com.google.gson.annotations.JsonAdapter

/**
 * Every parameter has a default, so Kotlin provides a no-arg constructor, but an explicit JSON
 * null still overrides the defaults.
 */
data class CobroConfigDto(
    val bloquear_fechas_ventas: Boolean? = false,
    val cupo_default: Double? = 0.0,
    val interes: Double? = null,
    val bloquear_interes: Int? = 0,
    val usar_interes_mensual: Int? = 0,
    val interes_mensual: Double? = 0.0,
    val cuotas: Int? = 0,
    val bloquear_cuotas: Int? = 0,
    val cuotas_semanal: Int? = 0,
    @JsonAdapter(FlexibleStringListAdapter::class)
    val frecuencias_permitidas: List<String>? = null
)
