/*
 * Plain data holder for a transaction's type and payload string, a construction-time timestamp and
 * a status starting at PENDING.
 */
package com.lorsario.cobrosnative1.data.local.entity

data class TransactionEntity(
    val id: Int = 0,
    val type: String,
    val payload: String,
    val timestamp: Long = System.currentTimeMillis(),
    val status: String = "PENDING",
)
