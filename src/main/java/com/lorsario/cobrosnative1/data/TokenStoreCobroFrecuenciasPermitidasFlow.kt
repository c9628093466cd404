/*
 * Turns the preferences flow into a String flow by collecting it through
 * TokenStoreCobroFrecuenciasPermitidasFlowCollector, which yields one string per snapshot; nothing
 * runs until collect is called.
 */
package com.lorsario.cobrosnative1.data

class TokenStoreCobroFrecuenciasPermitidasFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(TokenStoreCobroFrecuenciasPermitidasFlowCollector(collector))
    }
}
