/*
 * Server health answer: success flag and an optional status text.
 */
package com.lorsario.cobrosnative1.data.remote

data class HealthCheckResponse(
    val success: Boolean = false,
    val status: String? = null
)
