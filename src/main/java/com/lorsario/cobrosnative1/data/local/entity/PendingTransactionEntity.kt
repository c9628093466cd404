/*
 * Room row that queues a transaction as a type and payload string; status starts as PENDING, with
 * retry count, error message and last-attempt time kept alongside.
 */
package com.lorsario.cobrosnative1.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_transactions")
data class PendingTransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val type: String,
    val payload: String,
    val timestamp: Long = System.currentTimeMillis(),
    val status: String = "PENDING",
    val retry_count: Int = 0,
    val error_message: String? = null,
    val last_attempt: Long? = null
)
