/*
 * Ends a client drag by clearing the dragged client id and resetting the accumulated offset to
 * zero.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.runtime.MutableState

internal class ClientDragEndAction(
    private val draggingClientId: MutableState<Int?>,
    private val draggingOffset: MutableState<Float>
) : () -> Unit {

    override fun invoke() {
        draggingClientId.value = null
        draggingOffset.value = 0f
    }
}
