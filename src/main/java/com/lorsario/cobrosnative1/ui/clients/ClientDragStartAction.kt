/*
 * Starts dragging one client row unless a search is active: it resets saveResult to null, records
 * the client's id as the dragged one and starts the offset at zero.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.runtime.MutableState
import com.lorsario.cobrosnative1.data.remote.ClienteDto

internal class ClientDragStartAction(
    private val searchActive: Boolean,
    private val client: ClienteDto,
    private val saveResult: MutableState<Boolean?>,
    private val draggingClientId: MutableState<Int?>,
    private val draggingOffset: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        if (searchActive) return
        saveResult.value = null
        draggingClientId.value = client.id
        draggingOffset.value = 0f
    }
}
