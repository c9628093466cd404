package com.lorsario.cobrosnative1

import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.remote.ApiService

/** Sends the collector's position to the server (ubicacion_save_individual); nothing without a session. */
suspend fun syncClientLocation(repository: ClientsRepository, lat: Double, lng: Double) {
    val sid = repository.store.getSid() ?: return
    try {
        ApiService.api.saveLocation(sid, lat, lng)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
