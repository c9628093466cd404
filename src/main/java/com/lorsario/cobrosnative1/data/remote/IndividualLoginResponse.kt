/*
 * Holds success, sid, error, user_name and an optional cobros list of CobroSimpleDto.
 */
package com.lorsario.cobrosnative1.data.remote

data class IndividualLoginResponse(
    val success: Boolean,
    val sid: String?,
    val error: String?,
    val user_name: String?,
    val cobros: List<CobroSimpleDto>?
)
