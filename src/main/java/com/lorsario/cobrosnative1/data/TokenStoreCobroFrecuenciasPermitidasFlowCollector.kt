/*
 * Reads keyCobroFrecuenciasPermitidas from each preferences snapshot and emits it downstream,
 * falling back to "diario" when the key is absent.
 */
package com.lorsario.cobrosnative1.data

class TokenStoreCobroFrecuenciasPermitidasFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        downstream.emit(value[TokenStore.keyCobroFrecuenciasPermitidas] ?: "diario")
    }
}
