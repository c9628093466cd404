package com.lorsario.cobrosnative1

import androidx.lifecycle.lifecycleScope
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.ui.clients.getCurrentLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Loop suspendido que sincroniza ubicación cada 20 s y dispara sincronización de transacciones pendientes.
 */
suspend fun locationSyncLoop(
    activity: MainActivity,
    repository: ClientsRepository
) {
    delay(20000L) // Espera inicial de 20 segundos
    while (true) {
        try {
            // Location sync runs only when both coordinates are present; pending transactions sync
            // every cycle regardless.
            getCurrentLocation(activity) { lat, lng ->
                if (lat != null && lng != null) {
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        syncClientLocation(repository, lat, lng)
                    }
                }
            }
            // Launched without waiting, so a slow sync can overlap the next cycle 20 s later.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                repository.syncPendingTransactions()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        delay(20000L) // Espera de 20 segundos
    }
}
