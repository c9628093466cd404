/*
 * Reply to a save call, where success defaults to false and codigo_unico and cupo default to null
 * when not passed.
 */
package com.lorsario.cobrosnative1.data.remote

data class SaveResponse(
    val status: String?,
    val id: Int?,
    val error: String?,
    val msg: String?,
    val success: Boolean = false,
    val codigo_unico: String? = null,
    val cupo: Double? = null
)
