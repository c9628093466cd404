/*
 * Draws one client card in a reorderable route list and handles drag-to-reorder on a caller-owned
 * copy of the client order. During a drag, the card's offset builds up; once it passes the swap
 * threshold, the client moves one slot, the offset is reduced by the threshold, and the list
 * scrolls to the new slot. A single shared draggingClientId lets only one card drag at a time, and
 * no card can be dragged while a search is active.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.RouteOrderItemContent(
    items: List<ClienteDto>,
    searchActive: Boolean,
    onClientClick: (ClienteDto) -> Unit,
    localClients: MutableState<List<ClienteDto>>,
    listState: LazyListState,
    coroutineScope: CoroutineScope,
    itemSwapThresholdPx: Float,
    draggingClientId: MutableState<Int?>,
    draggingOffset: MutableState<Float>,
    saveResult: MutableState<ResultadoAccionCobro?>,
    index: Int,
) {
        val cliente = items[index]
        val isDragging = draggingClientId.value == cliente.id
        // The route number is the client's position in the full localClients order, not in the
        // possibly filtered items, so numbers stay correct during a search; a missing client gets
        // -1 + 1 = 0.
        RouteOrderClientCard(
            routeNumber = localClients.value.indexOfFirst { it.id == cliente.id } + 1,
            cliente = cliente,
            isDragging = isDragging,
            dragOffset = if (isDragging) draggingOffset.value else 0f,
            showDragHandle = !searchActive,
            onClientClick = { onClientClick(cliente) },
            onDragStart = {
                // Reordering is blocked while a search filter is applied
                if (searchActive) {
                    saveResult.value = ResultadoAccionCobro(true, "Limpiá la búsqueda antes de mover el orden.")
                }
                if (!searchActive) {
                    // Marks this card as the dragged one; onDrag and the offset shown on the card
                    // only apply to the card whose id matches.
                    draggingClientId.value = cliente.id
                    draggingOffset.value = 0f
                }
            },
            onDrag = { translation ->
                if (searchActive || draggingClientId.value != cliente.id) {
                    return@RouteOrderClientCard
                }
                val fromIndex = localClients.value.indexOfFirst { it.id == cliente.id }
                if (fromIndex < 0) {
                    // indexOfFirst gives -1 when the client is no longer in localClients, so the
                    // event is ignored.
                    return@RouteOrderClientCard
                }

                val updatedOffset = draggingOffset.value + translation
                draggingOffset.value = updatedOffset

                if (updatedOffset <= -itemSwapThresholdPx && fromIndex > 0) {
                    // Moving up needs fromIndex > 0, and each drag event moves the card at most
                    // one slot.
                    localClients.value = localClients.value.reordered(fromIndex, fromIndex - 1)
                    // Keeps the leftover drag: with a threshold of 60, an offset of -75 swaps up
                    // and leaves -15 relative to the new slot.
                    draggingOffset.value += itemSwapThresholdPx
                    // Scrolls so the moved card stays visible at its new index.
                    coroutineScope.launch { listState.scrollToItem(fromIndex - 1) }
                } else if (updatedOffset >= itemSwapThresholdPx && fromIndex < localClients.value.lastIndex) {
                    localClients.value = localClients.value.reordered(fromIndex, fromIndex + 1)
                    draggingOffset.value -= itemSwapThresholdPx
                    coroutineScope.launch { listState.scrollToItem(fromIndex + 1) }
                }
            },
            onDragEnd = {
                draggingClientId.value = null
                draggingOffset.value = 0f
            }
        )
    }
