package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.model.PendingClientSimple
import kotlinx.coroutines.flow.FlowCollector

/**
 * PendingListErrorHandler – manejo de errores de la lista de pendientes.
 */
internal object PendingListErrorHandler {

    /** Maneja la excepción emitiendo una lista vacía al flow. */
    suspend fun handle(
        collector: FlowCollector<List<PendingClientSimple>>,
        exception: Throwable
    ) {
        // The exception is neither inspected nor rethrown; collectors receive an empty list
        // instead of a failure.
        collector.emit(emptyList())
    }
}
