/*
 * Adds one lazy-list row per pending transaction, each drawn by TransactionItem, in the same order
 * as the given list.
 */
package com.lorsario.cobrosnative1.ui.status

import androidx.compose.foundation.lazy.LazyListScope

import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity

internal fun LazyListScope.pendingItems(
    pending: List<PendingTransactionEntity>
) {
    items(count = pending.size) { idx ->
        val tx = pending[idx]
        TransactionItem(tx)
    }
}
