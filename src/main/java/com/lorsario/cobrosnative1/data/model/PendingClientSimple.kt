/*
 * A pending client keyed by integer id; atraso defaults to 0 and the optional fields default to
 * null.
 */
package com.lorsario.cobrosnative1.data.model

data class PendingClientSimple(
    val id: Int,
    val name: String,
    val doc: String? = null,
    val atraso: Int = 0,
    val negocio: String? = null,
    val loanId: Int? = null
)
