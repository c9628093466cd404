package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorsario.cobrosnative1.data.model.PendingClientSimple

class PendingItemsItem (private val items: List<Any?>,
    private val onBeforeNavigate: (Int, LazyListState) -> Unit,
    private val listStatePending: LazyListState,
    private val onPendingClientClick: (Int) -> Unit,
    private val onPendingLensClick: (PendingClientSimple) -> Unit,
    private val accentPending: Color) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Throws ClassCastException if the item at this index is not a PendingClientSimple.
        val p = items[index] as PendingClientSimple
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // onBeforeNavigate gets listStatePending and the client id before
                    // onPendingClientClick runs, so anything it reads from the list state is taken
                    // first. Both calls use the same clientId.
                    onBeforeNavigate(p.clientId, listStatePending)
                    onPendingClientClick(p.clientId)
                },
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFFFFFBFA),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(0.5.dp, Color(0xFFFECACA))
        ) {
            // The whole card is clickable, and the content also gets onBeforeNavigate and the lens
            // callback for its own actions.
            PendingItemContent(p, onBeforeNavigate, listStatePending, onPendingLensClick, accentPending)
        }
    }
}
