/*
 * Reloads the detail of each updated loan through the repository, with at most five requests
 * running at a time on the IO dispatcher.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class LoanDetailSyncer(
    private val updatedLoans: List<PrestamoDetalleData>,
    private val repository: ClientsRepository
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Load details in batches of 5 concurrent requests
        updatedLoans.chunked(5).forEach { chunk ->
            chunk.map { loan ->
                scope.async(Dispatchers.IO) {
                    // Each failure is swallowed per loan, so one bad request neither fails its
                    // chunk nor stops later chunks.
                    try { repository.loadLoanDetail(loan.id) } catch (_: Exception) {}
                }
            }.awaitAll()
        }
    }
}
