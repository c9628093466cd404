/*
 * Runs repository.syncClientJob for every client on Dispatchers.IO, passing the same sid and the
 * same mutable sets and map to each concurrent job, so each job can add to them.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Syncs clients in batches of 10, waiting for each batch to finish before starting the next.
internal suspend fun CoroutineScope.syncClientsInChunks(
    clientsToSync: List<ClienteDto>,
    sid: String,
    clientsNoActive: MutableSet<Int>,
    fetchedLoanIds: MutableSet<Int>,
    fetchedIdsByClient: MutableMap<Int, MutableSet<Int>>,
    repository: ClientsRepository
) {
    // 25 clients run as batches of 10, 10 and 5; an empty list does nothing, and a failing job
    // makes awaitAll throw before later batches start.
    clientsToSync.chunked(10).forEach { chunk ->
        chunk.map { clientDto ->
            async(Dispatchers.IO) {
                repository.syncClientJob(sid, clientDto, clientsNoActive, fetchedLoanIds, fetchedIdsByClient)
            }
        }.awaitAll()
    }
}
