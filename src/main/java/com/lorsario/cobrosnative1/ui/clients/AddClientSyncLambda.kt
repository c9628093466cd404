package com.lorsario.cobrosnative1.ui.clients

/**
 * Sincronización ligera del repositorio lanzada al agregar un cliente.
 * El resultado de la sincronización se descarta.
 */
internal class AddClientSyncLambda(
    private val model: ClientsViewModel
) {
    suspend operator fun invoke() {
        // Suspends until syncLight finishes; any exception it throws propagates to the caller.
        model.repository.syncLight()
    }
}
