package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * While a row is dragged towards an edge of the route list, scrolls the list by the drag amount
 * once the row is within one item of the first or last visible one and the list can still move
 * that way.
 */
internal fun maybeAutoScrollRouteList(
    listState: LazyListState,
    currentIndex: Int,
    dragAmount: Float,
    scope: CoroutineScope
) {
    val visible = listState.layoutInfo.visibleItemsInfo
    if (visible.isEmpty()) return
    val nearTop = dragAmount < 0f && currentIndex <= visible.first().index + 1 && listState.canScrollBackward
    val nearBottom = dragAmount > 0f && currentIndex >= visible.last().index - 1 && listState.canScrollForward
    if (nearTop || nearBottom) {
        scope.launch { listState.scrollBy(dragAmount) }
    }
}
