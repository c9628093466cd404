/*
 * Emits the keyCobroInteres value from each snapshot downstream, and an absent key yields 20.0
 * rather than the 0.0 used by the sibling collectors.
 */
package com.lorsario.cobrosnative1.data

class TokenStoreCobroInteresFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Double>
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        downstream.emit(value[TokenStore.keyCobroInteres] ?: 20.0)
    }
}
