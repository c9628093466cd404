/*
 * Binds one MultaDto to a delete callback so it serves as a no-argument handler.
 */
package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.remote.MultaDto

internal class MultaDeleteAction(
    private val onDelete: (MultaDto) -> Unit,
    private val multa: MultaDto,
) : () -> Unit {
    override fun invoke() {
        onDelete(multa)
    }
}
