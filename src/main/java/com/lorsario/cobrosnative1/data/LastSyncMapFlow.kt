/*
 * Turns a Preferences flow into a flow of last-sync values for the cobroId given at construction.
 */
package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LastSyncMapFlow(
    private val upstream: Flow<Preferences>,
    private val cobroId: Int,
    private val store: TokenStore
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Each collect starts a fresh upstream collection.
        upstream.collect(LastSyncMapCollector(collector, cobroId, store))
    }
}
