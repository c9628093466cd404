/*
 * Forwards, for each Preferences snapshot, the stored ETag, or null when it is unset.
 */
package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ETagMapCollector(
    private val downstream: FlowCollector<String?>,
    private val cobroId: Int,
    private val store: TokenStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(
            if (cobroId > 0) {
                value[store.keyETagForCobro(cobroId)]
            } else {
                value[TokenStore.keyETag]
            }
        )
    }
}
