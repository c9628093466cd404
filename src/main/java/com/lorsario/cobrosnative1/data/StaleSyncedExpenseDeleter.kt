/*
 * Deletes each given id from the pending transaction table one at a time, ignoring a failed delete
 * so the remaining ids still run.
 */
package com.lorsario.cobrosnative1.data

internal class StaleSyncedExpenseDeleter(
    private val staleSyncedExpenseIds: Set<Int>,
    private val repository: ClientsRepository
) {
    suspend operator fun invoke() {
        staleSyncedExpenseIds.forEach { sqliteId ->
            try { repository.database.pendingTransactionDao().deleteById(sqliteId) } catch (_: Exception) {}
        }
    }
}
