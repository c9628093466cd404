package com.lorsario.cobrosnative1.data

/**
 * The edited fields of a client, as the edit form hands them to ClientsViewModel.updateClient.
 */
data class ClientEditData(
    val nombre: String,
    val apellido: String,
    val cedula: String,
    val negocio: String,
    val telefono: String,
    val direccion: String,
    val nombreFiador: String,
    val telefonoFiador: String,
    val lat: Double? = null,
    val lng: Double? = null
)
