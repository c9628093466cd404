/*
 * Stores a loan as a Room row and converts it to and from the network models. A detail record maps
 * field by field, and its cuotas_list, abonos_list and multas_list are flattened to Gson JSON
 * text. A summary record fills only the id, code, date, amount, balance and state, and leaves most
 * other fields null. toDto turns a stored row back into the detail model and parses the JSON lists
 * again, while is_temporary stays only in the row.
 */
package com.lorsario.cobrosnative1.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.lorsario.cobrosnative1.data.remote.MultaDto
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData
import com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto
import com.google.gson.Gson

/**
 * Three properties are stored under different column names (codigo, updatedAt and deletedAt), so
 * raw SQL against this table must use those column names and not the property names. The
 * *_list_json fields hold Gson text that toDto decodes.
 */
@Entity(tableName = "loans")
data class LoanEntity(
    @PrimaryKey val id: Int,
    val cliente_id: Int?,
    val cobro_id: Int? = null,
    val empresa_id: Int? = null,
    @ColumnInfo(name = "codigo") val codigo_prestamo: String?,
    val cedula: String?,
    val cliente: String?,
    val negocio: String?,
    val telefono: String?,
    val direccion: String?,
    val fecha_prestamo: String?,
    val fecha_terminar: String?,
    val monto: String?,
    val cuotas: Int?,
    val interes: String?,
    val valor_cuota: String?,
    val abonos: String?,
    val deuda: String?,
    val dias_atraso: Int?,
    val lat: Double?,
    val lng: Double?,
    // Campos de detalle
    val cuotas_list_json: String?,
    val abonos_list_json: String?,
    val multas_list_json: String?,
    val total_multas: String?,
    val estado: String?,
    @ColumnInfo(name = "updatedAt") val updated_at: Long? = null,
    @ColumnInfo(name = "deletedAt") val deleted_at: Long? = null,
    // A loan made offline, kept under a temporary negative id until the server gives it its own.
    val is_temporary: Boolean = false
)

/**
 * cliente_id keeps the DTO's own value when it is present and falls back to clienteId only when it
 * is null. For example, a DTO with cliente_id 7 and clienteId 3 stores 7. is_temporary is not set
 * here, so the row gets the default false.
 */
fun PrestamoDetalleData.toEntity(clienteId: Int? = null): LoanEntity {
    /**
     * Gson writes a null list as the text "null" rather than a null column, and toDto parses that
     * text back to null.
     */
    val gson = Gson()
    return LoanEntity(
        id = id,
        cliente_id = this.cliente_id ?: clienteId,
        cobro_id = cobro_id,
        empresa_id = empresa_id,
        codigo_prestamo = codigo_prestamo,
        cedula = cedula,
        cliente = cliente,
        negocio = negocio,
        telefono = telefono,
        direccion = direccion,
        fecha_prestamo = fecha_prestamo,
        fecha_terminar = fecha_terminar,
        monto = monto,
        cuotas = cuotas,
        interes = interes,
        valor_cuota = valor_cuota,
        abonos = abonos,
        deuda = deuda,
        dias_atraso = dias_atraso,
        lat = lat,
        lng = lng,
        cuotas_list_json = gson.toJson(cuotas_list),
        abonos_list_json = gson.toJson(abonos_list),
        multas_list_json = gson.toJson(multas_list),
        total_multas = total_multas,
        estado = estado,
        updated_at = updated_at,
        deleted_at = deleted_at
    )
}

/**
 * saldo is stored as deuda and fecha as fecha_prestamo, while the list JSON, contact fields and
 * timestamps stay null. cliente_id comes only from the argument, which defaults to null.
 */
fun PrestamoResumenDto.toEntity(clienteId: Int? = null): LoanEntity {
    return LoanEntity(
        id = id,
        cliente_id = clienteId,
        codigo_prestamo = codigo_prestamo,
        cedula = null,
        cliente = null,
        negocio = null,
        telefono = null,
        direccion = null,
        fecha_prestamo = fecha,
        fecha_terminar = null,
        monto = monto,
        cuotas = null,
        interes = null,
        valor_cuota = null,
        abonos = null,
        deuda = saldo,
        dias_atraso = null,
        lat = null,
        lng = null,
        cuotas_list_json = null,
        abonos_list_json = null,
        multas_list_json = null,
        total_multas = null,
        estado = estado
    )
}

fun LoanEntity.toDto(): PrestamoDetalleData {
    // Each list is decoded with a TypeToken because List<T> loses its element type at runtime.
    // Without it, Gson would build lists of generic maps instead of CuotaDto, AbonoDto or MultaDto
    // objects.
    val gson = Gson()
    return PrestamoDetalleData(
        id = id,
        cliente_id = cliente_id,
        cobro_id = cobro_id,
        empresa_id = empresa_id,
        estado = estado,
        codigo_prestamo = codigo_prestamo,
        cedula = cedula,
        cliente = cliente,
        negocio = negocio,
        telefono = telefono,
        direccion = direccion,
        fecha_prestamo = fecha_prestamo,
        fecha_terminar = fecha_terminar,
        monto = monto,
        cuotas = cuotas,
        interes = interes,
        valor_cuota = valor_cuota,
        abonos = abonos,
        deuda = deuda,
        dias_atraso = dias_atraso,
        lat = lat,
        lng = lng,
        cuotas_list = if (cuotas_list_json != null) gson.fromJson(cuotas_list_json, object : com.google.gson.reflect.TypeToken<List<CuotaDto>>() {}.type) else null,
        abonos_list = if (abonos_list_json != null) gson.fromJson(abonos_list_json, object : com.google.gson.reflect.TypeToken<List<AbonoDto>>() {}.type) else null,
        multas_list = if (multas_list_json != null) gson.fromJson(multas_list_json, object : com.google.gson.reflect.TypeToken<List<MultaDto>>() {}.type) else null,
        total_multas = total_multas
    )
}
