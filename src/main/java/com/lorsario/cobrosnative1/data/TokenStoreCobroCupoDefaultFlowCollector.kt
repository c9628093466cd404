/*
 * For each snapshot, emits the keyCobroCupoDefault value downstream, or 0.0 when the key is
 * absent, so there is one emission per snapshot.
 */
package com.lorsario.cobrosnative1.data

class TokenStoreCobroCupoDefaultFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Double>
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        downstream.emit(value[TokenStore.keyCobroCupoDefault] ?: 0.0)
    }
}
