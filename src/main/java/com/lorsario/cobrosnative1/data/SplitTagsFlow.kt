/*
 * Maps each upstream string to a tag list by wrapping the downstream collector on every collect.
 */
package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SplitTagsFlow(private val upstream: Flow<String>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(SplitTagsCollector(collector))
    }
}
