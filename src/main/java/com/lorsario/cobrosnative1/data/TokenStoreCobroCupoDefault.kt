/*
 * Turns each Preferences snapshot from upstream into the stored keyCobroCupoDefault Double,
 * emitting 0.0 when that key is absent from the snapshot.
 */
package com.lorsario.cobrosnative1.data

class TokenStoreCobroCupoDefault(
    private val upstream: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>
) : kotlinx.coroutines.flow.Flow<Double> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Double>) {
        upstream.collect { value ->
            collector.emit(value[TokenStore.keyCobroCupoDefault] ?: 0.0)
        }
    }
}
