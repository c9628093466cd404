/*
 * Emits the keyCobroInteresMensual value from each preferences snapshot downstream, substituting
 * 0.0 when the key is absent from that snapshot.
 */
package com.lorsario.cobrosnative1.data

class TokenStoreCobroInteresMensualFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Double>
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        downstream.emit(value[TokenStore.keyCobroInteresMensual] ?: 0.0)
    }
}
