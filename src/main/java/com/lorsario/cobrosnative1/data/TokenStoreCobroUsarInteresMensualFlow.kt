/*
 * Adapts the preferences flow to an Int flow by passing each snapshot through
 * TokenStoreCobroUsarInteresMensualFlowCollector, and nothing runs until collect is called.
 */
package com.lorsario.cobrosnative1.data

class TokenStoreCobroUsarInteresMensualFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>
) : kotlinx.coroutines.flow.Flow<Int> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        upstream.collect(TokenStoreCobroUsarInteresMensualFlowCollector(collector))
    }
}
