/*
 * Fetches one client's active loans with the session id and, for each loan, adds its id to
 * fetchedLoanIds and to the client's set in fetchedIdsByClient, then loads its detail through the
 * repository. The caller owns these mutable sets and reads them afterwards.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.ClienteDto

internal class ClientAccountsFetcher(
    private val sid: String,
    private val client: ClienteDto,
    private val clientsNoActive: MutableSet<Int>,
    private val fetchedLoanIds: MutableSet<Int>,
    private val fetchedIdsByClient: MutableMap<Int, MutableSet<Int>>,
    private val repository: ClientsRepository
) {
    suspend operator fun invoke() {
        try {
            val resp = ApiService.api.clientAccounts(sid, client.id)
            if (!resp.isSuccessful) return
            val data = resp.body() ?: return
            if (!data.success) return
            val activos = data.activos ?: emptyList()
            // A null list counts as empty, so both cases add the client id to clientsNoActive.
            if (activos.isEmpty()) { clientsNoActive.add(client.id); return }
            for (pr in activos) {
                fetchedLoanIds.add(pr.id)
                fetchedIdsByClient.getOrPut(client.id) { mutableSetOf() }.add(pr.id)
                repository.loadLoanDetail(pr.id)
            }
        } catch (_: Exception) {}
    }
}
