/*
 * Reads and edits the pending_transactions queue: the Flow query re-emits the whole list on every
 * table change, the suspend one returns a single snapshot, and rows are removed one at a time or
 * in batches by id.
 */
package com.lorsario.cobrosnative1.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import kotlinx.coroutines.flow.Flow

/**
 * The offline queue: operations that could not reach the server, oldest first.
 */
@Dao
interface PendingTransactionDao {
    /**
     * id breaks ties between equal timestamps, so the order stays stable across emissions.
     */
    @Query("SELECT * FROM pending_transactions ORDER BY timestamp, id")
    fun getAllFlow(): Flow<List<PendingTransactionEntity>>

    @Query("SELECT * FROM pending_transactions ORDER BY timestamp, id")
    suspend fun getAll(): List<PendingTransactionEntity>

    /**
     * Returns the new row's id.
     */
    @Insert
    suspend fun insert(transaction: PendingTransactionEntity): Long

    @Update
    suspend fun update(transaction: PendingTransactionEntity)

    @Query("DELETE FROM pending_transactions WHERE id = :id")
    suspend fun deleteById(id: Int)

    /**
     * An empty ids list matches no row.
     */
    @Query("DELETE FROM pending_transactions WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Int>)
}
