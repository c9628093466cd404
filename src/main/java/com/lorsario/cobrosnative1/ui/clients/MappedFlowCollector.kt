package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.model.ResultsData
import kotlinx.coroutines.flow.FlowCollector

/**
 * Colector mapeado: convierte cada valor recibido a [ResultsData] y lo reemite
 * al colector original.
 */
class MappedFlowCollector<T>(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Throws for null or any value that is not ResultsData, so nothing is emitted then.
        val results = value as ResultsData
        collector.emit(results)
    }
}
