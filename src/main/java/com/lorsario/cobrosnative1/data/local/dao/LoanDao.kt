/*
 * Room data access for the loans table. Two visibility rules coexist. The strict queries require a
 * null deletedAt. The lenient ones also keep a soft-deleted loan whose updatedAt is later than
 * deletedAt. softDelete sets both timestamps to the same value, so both rules hide a freshly
 * deleted loan until a later write raises updatedAt. Inserts replace on key conflict.
 */
package com.lorsario.cobrosnative1.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface LoanDao {
    /**
     * Emits again on every change to the loans table.
     */
    @Query("SELECT * FROM loans WHERE deletedAt IS NULL")
    fun getAllLoansFlow(): Flow<List<LoanEntity>>

    /**
     * Non-suspending and blocking, so the query runs on the caller's thread.
     */
    @Query("SELECT * FROM loans WHERE deletedAt IS NULL")
    fun getAllLoansSync(): List<LoanEntity>

    // Buscar todos los préstamos asociados a una cédula específica
    @Query("SELECT * FROM loans WHERE (deletedAt IS NULL OR updatedAt > deletedAt) AND cedula = :cedula")
    suspend fun getLoansByCedula(cedula: String): List<LoanEntity>

    /**
     * Example: deletedAt 1000 with updatedAt 2000 still matches, but right after softDelete both
     * are 1000, so the loan does not.
     */
    @Query("SELECT * FROM loans WHERE (deletedAt IS NULL OR updatedAt > deletedAt) AND cliente_id = :clienteId")
    suspend fun getLoansByClientId(clienteId: Int): List<LoanEntity>

    @Query("SELECT * FROM loans WHERE deletedAt IS NULL AND cliente_id = :clienteId")
    fun getLoansByClientIdSync(clienteId: Int): List<LoanEntity>

    /**
     * Ignores deletedAt entirely, unlike getLoanById below.
     */
    @Query("SELECT * FROM loans WHERE id = :id LIMIT 1")
    suspend fun getLoanByIdIncludeDeleted(id: Int): LoanEntity?

    @Query("SELECT * FROM loans WHERE (deletedAt IS NULL OR updatedAt > deletedAt)")
    suspend fun getAllLoans(): List<LoanEntity>

    @Query("SELECT * FROM loans WHERE deletedAt IS NULL AND codigo = :code LIMIT 1")
    suspend fun getLoanByCode(code: String): LoanEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(loans: List<LoanEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(loan: LoanEntity)

    /**
     * Moves every loan of the old client id to the new one, whatever its deleted state.
     */
    @Query("UPDATE loans SET cliente_id = :newClientId WHERE cliente_id = :oldClientId")
    suspend fun reassignClientId(oldClientId: Int, newClientId: Int)

    @Query("UPDATE loans SET deletedAt = :timestamp, updatedAt = :timestamp WHERE id = :id")
    suspend fun softDelete(id: Int, timestamp: Long)

    // Borrado seguro por lista de IDs
    @Query("DELETE FROM loans WHERE cobro_id = :cobroId AND id NOT IN (:ids)")
    suspend fun deleteLoansNotInForCobro(cobroId: Int, ids: List<Int>)

    /**
     * An empty ids list deletes every loan of that client, since NOT IN () is always true in
     * SQLite.
     */
    @Query("DELETE FROM loans WHERE cliente_id = :clienteId AND id NOT IN (:ids)")
    suspend fun deleteLoansNotInForClient(clienteId: Int, ids: List<Int>)

    @Query("SELECT * FROM loans WHERE deletedAt IS NULL AND id = :id LIMIT 1")
    suspend fun getLoanById(id: Int): LoanEntity?

    @Query("DELETE FROM loans WHERE id IN (:ids)")
    suspend fun deleteLoansByIds(ids: List<Int>)
    
    /**
     * Not scoped to any cobro or client, so it removes every loan in the table whose id is outside
     * ids.
     */
    @Query("DELETE FROM loans WHERE id NOT IN (:ids)")
    suspend fun deleteLoansNotIn(ids: List<Int>)

    // Valida si el código ya existe
    @Query("SELECT COUNT(*) FROM loans WHERE codigo = :code")
    suspend fun countLoansByCode(code: String): Int

    // Eliminar préstamos temporales por código
    @Query("DELETE FROM loans WHERE codigo = :code AND is_temporary = 1")
    suspend fun deleteTemporaryByCode(code: String)

    /**
     * Unlike deleteTemporaryByCode, this removes every row with this code, temporary or not.
     */
    @Query("DELETE FROM loans WHERE codigo = :code")
    suspend fun deleteByCode(code: String)

    @Query("DELETE FROM loans WHERE cliente_id = :clienteId")
    suspend fun deleteAllByClientId(clienteId: Int)

    @Query("DELETE FROM loans")
    suspend fun deleteAll()
}
