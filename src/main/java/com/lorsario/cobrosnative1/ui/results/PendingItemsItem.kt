/*
 * Renders one row of the pending-clients list. The item at the index is taken as a
 * PendingClientSimple and shown in a pale card with 14dp rounded corners and a red border. A tap
 * anywhere on the card goes through the click handler. HistoryPendingRow draws the contents and
 * receives the lens callback.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorsario.cobrosnative1.data.model.PendingClientSimple

class PendingItemsItem (private val items: List<Any?>,
    private val onBeforeNavigate: (Int, LazyListState) -> Unit,
    private val listStatePending: LazyListState,
    private val onPendingClientClick: (Int) -> Unit,
    private val onPendingLensClick: (PendingClientSimple) -> Unit,
    private val accentPending: Color) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each element of items must be a PendingClientSimple, because the as cast throws for any
        // other value, including null.
        val p = items[index] as PendingClientSimple
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // onBeforeNavigate gets the pending tab (1) and listStatePending before
                    // onPendingClientClick runs with the client id, so anything it reads from the
                    // list state is taken first.
                    PendingClientClickHandler(onBeforeNavigate, listStatePending, onPendingClientClick, p)()
                },
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFFFFFBFA),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(0.5.dp, Color(0xFFFECACA))
        ) {
            // The row gets onPendingLensClick but not onPendingClientClick, so the client-click
            // callback is reached only through the card's clickable.
            HistoryPendingRow(p, onBeforeNavigate, listStatePending, onPendingLensClick, accentPending)
        }
    }
}
