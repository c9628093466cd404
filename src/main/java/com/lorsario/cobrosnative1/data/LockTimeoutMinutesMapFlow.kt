/*
 * Adapts a Preferences flow into lock-timeout minutes via LockTimeoutMinutesMapCollector; each
 * collect call subscribes to upstream again.
 */
package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LockTimeoutMinutesMapFlow(
    private val upstream: Flow<Preferences>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(LockTimeoutMinutesMapCollector(collector))
    }
}
