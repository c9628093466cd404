package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LastSyncFlowMapCollector(
    private val downstream: FlowCollector<Long>,
    private val store: TokenStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // El cobro activo se guarda como texto; sin valor válido se usa la clave general.
        val cobroId = value[TokenStore.keyCobroId]?.toIntOrNull() ?: 0
        // The cobro id and its timestamp come from the same snapshot, so they stay consistent when
        // the active cobro changes.
        downstream.emit(
            if (cobroId > 0) {
                value[store.keyLastSyncForCobro(cobroId)] ?: 0L
            } else {
                value[TokenStore.keyLastSync] ?: 0L
            }
        )
    }
}
