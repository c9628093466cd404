/*
 * The same two-step callback as the client row handler, except that the second step gets the whole
 * pending client object rather than only its id.
 */
package com.lorsario.cobrosnative1.ui.results

class PendingLensClickHandler(
    private val onBeforeNavigate: (Int, androidx.compose.foundation.lazy.LazyListState) -> Unit,
    private val listStatePending: androidx.compose.foundation.lazy.LazyListState,
    private val onPendingLensClick: (com.lorsario.cobrosnative1.data.model.PendingClientSimple) -> Unit,
    private val pend: com.lorsario.cobrosnative1.data.model.PendingClientSimple
) : () -> Unit {
    override fun invoke() {
        // The fixed 1 is the same tab index the scroll restore checks before scrolling the pending
        // list.
        onBeforeNavigate(1, listStatePending)
        onPendingLensClick(pend)
    }
}
