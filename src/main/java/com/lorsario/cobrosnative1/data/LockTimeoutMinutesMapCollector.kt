/*
 * Emits the lock timeout in minutes from each Preferences snapshot, or 0 when no value is stored.
 */
package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LockTimeoutMinutesMapCollector(
    private val downstream: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[TokenStore.keyLockTimeoutMinutes] ?: 0L)
    }
}
