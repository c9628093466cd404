/*
 * Adapts the preferences flow to a Double flow, where each snapshot passes through
 * TokenStoreCobroInteresFlowCollector before reaching the caller's collector.
 */
package com.lorsario.cobrosnative1.data

class TokenStoreCobroInteresFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>
) : kotlinx.coroutines.flow.Flow<Double> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Double>) {
        upstream.collect(TokenStoreCobroInteresFlowCollector(collector))
    }
}
