/*
 * Turns a Preferences flow into a flow of lock-timeout minutes, each snapshot read by
 * LockTimeoutMinutesFlowMapCollector with 0 as default.
 */
package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LockTimeoutMinutesFlowMapFlow(
    private val upstream: Flow<Preferences>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(LockTimeoutMinutesFlowMapCollector(collector))
    }
}
