/*
 * Room data access for the clients table: lookups by id, unique code, cobro and cédula, paid-flag
 * and photo updates, and soft and hard deletes. A soft delete only stamps deletedAt, which
 * getAllClients filters out. The single-row lookups do not check deletedAt, so they still return
 * soft-deleted clients. Inserts replace any row whose key already exists.
 */
package com.lorsario.cobrosnative1.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorsario.cobrosnative1.data.local.entity.ClientEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ClientDao {
    /**
     * Room re-emits the list whenever the clients table changes, so collectors see inserts and
     * updates without querying again.
     */
    @Query("SELECT * FROM clients WHERE deletedAt IS NULL")
    fun getAllClients(): Flow<List<ClientEntity>>

    @Query("SELECT * FROM clients WHERE codigoUnico = :codigoUnico LIMIT 1")
    suspend fun getClientByCodigoUnico(codigoUnico: String): ClientEntity?

    /** Busca por codigoUnico en la tabla server solamente (cobroId = -1). */
    @Query("SELECT * FROM clients WHERE cobroId = -1 AND codigoUnico = :codigoUnico LIMIT 1")
    suspend fun getServerClientByCodigoUnico(codigoUnico: String): ClientEntity?

    /** Busca por cédula en la tabla LOCAL de un cobro (cobroId > 0). */
    @Query("SELECT * FROM clients WHERE cobroId = :cobroId AND cedula = :cedula LIMIT 1")
    suspend fun getServerClientByCedula(cobroId: Int, cedula: String): ClientEntity?

    @Query("SELECT * FROM clients WHERE id = :id LIMIT 1")
    suspend fun getClientById(id: Int): ClientEntity?

    // Insertamos o reemplazamos cliente
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(client: ClientEntity)

    /**
     * REPLACE deletes the conflicting row and inserts the new one, so no column of the old row is
     * kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(clients: List<ClientEntity>)

    /**
     * Matches by cédula alone, so every row sharing that cédula gets the flag, whatever its
     * cobroId.
     */
    @Query("UPDATE clients SET hasPaid = :hasPaid WHERE cedula = :cedula")
    suspend fun updateClientPaidStatus(cedula: String, hasPaid: Boolean)

    @Query("UPDATE clients SET hasPaid = :hasPaid WHERE id = :id")
    suspend fun updateClientPaidStatusById(id: Int, hasPaid: Boolean)

    @Query("UPDATE clients SET photoUrl = :photoUrl WHERE id = :id")
    suspend fun updateClientPhoto(id: Int, photoUrl: String)

    @Query("UPDATE clients SET photoUrlCasa = :url WHERE id = :id")
    suspend fun updateClientPhotoCasa(id: Int, url: String)

    @Query("UPDATE clients SET photoUrlCara = :url WHERE id = :id")
    suspend fun updateClientPhotoCara(id: Int, url: String)

    @Query("UPDATE clients SET photoUrlCedula = :url WHERE id = :id")
    suspend fun updateClientPhotoCedula(id: Int, url: String)

    @Query("UPDATE clients SET deletedAt = :timestamp, updatedAt = :timestamp WHERE id = :id")
    suspend fun softDelete(id: Int, timestamp: Long)

    @Query("DELETE FROM clients WHERE id IN (:ids)")
    suspend fun deleteClientsByIds(ids: List<Int>)

    /**
     * SQLite treats NOT IN over an empty list as true for every row, so passing no ids clears the
     * whole table.
     */
    @Query("DELETE FROM clients WHERE id NOT IN (:ids)")
    suspend fun deleteClientsNotIn(ids: List<Int>)

    @Query("DELETE FROM clients")
    suspend fun deleteAll()
}
