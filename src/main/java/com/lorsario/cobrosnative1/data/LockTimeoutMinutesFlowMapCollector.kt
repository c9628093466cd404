/*
 * Forwards the stored lock timeout in minutes from each Preferences snapshot, emitting 0 when the
 * key is unset.
 */
package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LockTimeoutMinutesFlowMapCollector(
    private val downstream: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[TokenStore.keyLockTimeoutMinutes] ?: 0L)
    }
}
