/*
 * Adapts the preferences flow to a Double flow by routing each snapshot through
 * TokenStoreCobroCupoDefaultFlowCollector to the caller's collector.
 */
package com.lorsario.cobrosnative1.data

class TokenStoreCobroCupoDefaultFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>
) : kotlinx.coroutines.flow.Flow<Double> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Double>) {
        upstream.collect(TokenStoreCobroCupoDefaultFlowCollector(collector))
    }
}
