/*
 * Answer to a client update: success flag, message or error.
 */
package com.lorsario.cobrosnative1.data.remote

data class ClientUpdateResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
