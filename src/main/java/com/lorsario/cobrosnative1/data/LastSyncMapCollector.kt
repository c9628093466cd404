/*
 * Emits, for each Preferences snapshot, the last-sync value for a fixed cobroId, or 0 when nothing
 * is stored.
 */
package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LastSyncMapCollector(
    private val downstream: FlowCollector<Long>,
    private val cobroId: Int,
    private val store: TokenStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(
            if (cobroId > 0) {
                value[store.keyLastSyncForCobro(cobroId)] ?: 0L
            } else {
                value[TokenStore.keyLastSync] ?: 0L
            }
        )
    }
}
