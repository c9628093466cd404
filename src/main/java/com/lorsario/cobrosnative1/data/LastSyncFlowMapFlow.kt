/*
 * Maps a Preferences flow to last-sync values, choosing the key from the cobro id stored in each
 * snapshot itself; missing values emit 0.
 */
package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LastSyncFlowMapFlow(
    private val upstream: Flow<Preferences>,
    private val store: TokenStore
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(LastSyncFlowMapCollector(collector, store))
    }
}
