package com.lorsario.cobrosnative1.data.remote

/**
 * The PIN login's answer, in the shape of IndividualLoginResponse.
 */
data class LoginResponse(
    val success: Boolean = false,
    val sid: String? = null,
    val error: String? = null,
    val user_name: String? = null,
    val cobros: List<CobroSimpleDto>? = null
)
