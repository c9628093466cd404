package com.lorsario.cobrosnative1.data.remote

/**
 * A client as sync_data_individual sends it (and as the clients flow rebuilds it from Room). Every
 * field has a default, so Gson keeps the default for a key the server leaves out.
 */
data class ClienteDto(
    val id: Int = 0,
    val nombre: String = "",
    val apellido: String? = null,
    val cedula: String? = null,
    val negocio: String? = null,
    val telefono: String? = null,
    val direccion: String? = null,
    val nombre_fiador: String? = null,
    val telefono_fiador: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val cobro_id: Int? = null,
    val nombre_cobro: String? = null,
    val codigo_unico: String? = null,
    val estado: String = "activo",
    val saldo_deudor: Double = 0.0,
    val ha_pagado_hoy: Boolean = false,
    val has_active_loan: Boolean = false,
    val atraso_count: Int? = null,
    // Cuotas due today; an entry still "pendiente" puts the client on the pending list.
    val cobros_hoy: List<CuotaDto> = emptyList(),
    val foto_cedula_url: String? = null,
    val foto_cara_url: String? = null,
    val foto_casa_url: String? = null
)
