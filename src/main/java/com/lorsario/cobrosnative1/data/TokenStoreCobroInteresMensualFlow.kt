/*
 * Adapts the preferences flow to a Double flow by routing each snapshot through
 * TokenStoreCobroInteresMensualFlowCollector to the caller's collector.
 */
package com.lorsario.cobrosnative1.data

class TokenStoreCobroInteresMensualFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>
) : kotlinx.coroutines.flow.Flow<Double> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Double>) {
        upstream.collect(TokenStoreCobroInteresMensualFlowCollector(collector))
    }
}
