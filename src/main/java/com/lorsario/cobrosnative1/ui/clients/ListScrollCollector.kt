/*
 * Collects a flow of integer pairs and passes each pair's two values, in order, to the
 * scroll-change callback.
 */
package com.lorsario.cobrosnative1.ui.clients

import kotlinx.coroutines.flow.FlowCollector

internal class ListScrollCollector(private val onListScrollChange: (Int, Int) -> Unit) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        this.onListScrollChange(value.component1(), value.component2())
    }
}
