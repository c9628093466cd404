package com.lorsario.cobrosnative1.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A client of the table clients. Column names are the ones ClientDao's SQL uses. A client made
 * offline has a temporary negative id until the server gives it its own; codigoUnico ties the two.
 */
@Entity(tableName = "clients")
data class ClientEntity(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "cobroId") val cobro_id: Int?,
    val nombre: String,
    val apellido: String?,
    val cedula: String?,
    val negocio: String?,
    val telefono: String?,
    val direccion: String?,
    val nombre_fiador: String?,
    val telefono_fiador: String?,
    val lat: Double?,
    val lng: Double?,
    val nombre_cobro: String?,
    val estado: String,
    val saldo_deudor: Double,
    val hasPaid: Boolean,
    val has_active_loan: Boolean,
    val atraso_count: Int?,
    // The cuotas due today, as JSON.
    val cobros_hoy_json: String?,
    val codigoUnico: String?,
    val photoUrl: String? = null,
    val photoUrlCasa: String? = null,
    val photoUrlCara: String? = null,
    val photoUrlCedula: String? = null,
    val updatedAt: Long? = null,
    val deletedAt: Long? = null
)
