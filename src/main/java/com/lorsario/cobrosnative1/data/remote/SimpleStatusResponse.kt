/*
 * Success flag plus optional status and error text; fields default to false or null.
 */
package com.lorsario.cobrosnative1.data.remote

data class SimpleStatusResponse(
    val success: Boolean = false,
    val status: String? = null,
    val error: String? = null
)
