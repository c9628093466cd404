/*
 * One history record with description, time text and amount, plus optional fields that default to
 * null.
 */
package com.lorsario.cobrosnative1.data.model

data class HistoryEntry(
    val description: String,
    val time: String,
    val amount: Double,
    val status: String? = null,
    val loanId: Int? = null,
    val clientName: String? = null,
    val clientDoc: String? = null,
    val paymentType: String? = null
)
