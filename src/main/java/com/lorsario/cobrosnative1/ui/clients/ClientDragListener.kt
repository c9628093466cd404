/*
 * Handles each vertical drag delta for one client row. It adds the delta to draggingOffset and
 * passes the row's index and the delta to maybeAutoScrollRouteList. Once the offset passes half of
 * itemSwapThresholdPx, it moves the client one slot up or down in localClients. It shares
 * draggingClientId and draggingOffset with the start and end actions, so deltas count only after a
 * start has set this client's id and before an end clears it.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlinx.coroutines.CoroutineScope

internal class ClientDragListener(
    private val searchActive: Boolean,
    private val client: ClienteDto,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val itemSwapThresholdPx: Float,
    private val draggingClientId: MutableState<Int?>,
    private val draggingOffset: MutableState<Float>,
    private val localClients: MutableState<List<ClienteDto>>
) : Function1<Float, Unit> {

    override fun invoke(dragAmount: Float) {
        // The delta is ignored while a search is active, and also when no row or another row is
        // being dragged.
        if (searchActive || draggingClientId.value != client.id) return
        draggingOffset.value = draggingOffset.value + dragAmount
        // The index is looked up again on every delta because earlier swaps move the client; -1
        // means the client is no longer in the list.
        val currentIndex = localClients.value.indexOfFirst { it.id == client.id }
        if (currentIndex == -1) return
        maybeAutoScrollRouteList(
            listState,
            currentIndex,
            dragAmount,
            scope
        )
        // Swap with the neighbour once the drag has passed half an item.
        val shouldMoveDown = draggingOffset.value > itemSwapThresholdPx / 2f &&
                currentIndex < localClients.value.lastIndex
        val shouldMoveUp = draggingOffset.value < -itemSwapThresholdPx / 2f &&
                currentIndex > 0
        when {
            shouldMoveDown -> {
                val newList = localClients.value.toMutableList()
                val movedItem = newList.removeAt(currentIndex)
                newList.add(currentIndex + 1, movedItem)
                localClients.value = newList
                // Subtracting a full item keeps the offset relative to the new slot: with a
                // threshold of 100 and an offset of 60, the swap leaves -40, so the row only swaps
                // back once the offset drops below -50.
                draggingOffset.value = draggingOffset.value - itemSwapThresholdPx
            }

            shouldMoveUp -> {
                val newList = localClients.value.toMutableList()
                val movedItem = newList.removeAt(currentIndex)
                newList.add(currentIndex - 1, movedItem)
                localClients.value = newList
                // This mirrors the downward case, adding a full item back after the move up.
                draggingOffset.value = draggingOffset.value + itemSwapThresholdPx
            }
        }
    }
}
