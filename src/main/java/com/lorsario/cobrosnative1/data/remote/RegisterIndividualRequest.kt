/*
 * Registration request body in which nombre, email and password are required and the other fields
 * default to null.
 */
package com.lorsario.cobrosnative1.data.remote

data class RegisterIndividualRequest(
    val nombre: String,
    val email: String,
    val password: String,
    val telefono: String? = null,
    val pais: String? = null,
    val moneda: String? = null,
    val interes: Double? = null,
    val cuotas: Int? = null,
    val route_name: String? = null
)
