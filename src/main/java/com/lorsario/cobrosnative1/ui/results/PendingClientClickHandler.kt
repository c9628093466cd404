/*
 * Click callback for a pending client row that first reports tab index 1 with the pending list
 * state, then passes the client's id on.
 */
package com.lorsario.cobrosnative1.ui.results

class PendingClientClickHandler(
    private val onBeforeNavigate: (Int, androidx.compose.foundation.lazy.LazyListState) -> Unit,
    private val listStatePending: androidx.compose.foundation.lazy.LazyListState,
    private val onPendingClientClick: (Int) -> Unit,
    private val pend: com.lorsario.cobrosnative1.data.model.PendingClientSimple
) : () -> Unit {
    override fun invoke() {
        // Runs first, so the caller sees the list state before the id callback fires.
        onBeforeNavigate(1, listStatePending)
        onPendingClientClick(pend.id)
    }
}
