/*
 * Turns a Preferences flow into a flow of ETag strings for one cobroId.
 */
package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ETagMapFlow(
    private val upstream: Flow<Preferences>,
    private val cobroId: Int,
    private val store: TokenStore
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call subscribes to upstream anew, wrapping the caller's collector.
        upstream.collect(ETagMapCollector(collector, cobroId, store))
    }
}
