/*
 * Emits the keyCobroUsarInteresMensual Int from each snapshot downstream, or 0 when the key is
 * absent, and this emit suspends until the downstream collector returns.
 */
package com.lorsario.cobrosnative1.data

class TokenStoreCobroUsarInteresMensualFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Int>
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        downstream.emit(value[TokenStore.keyCobroUsarInteresMensual] ?: 0)
    }
}
