/*
 * Binds one MultaDto to an edit callback so it serves as a no-argument handler.
 */
package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.remote.MultaDto

internal class MultaEditAction(
    private val onEdit: (MultaDto) -> Unit,
    private val multa: MultaDto,
) : () -> Unit {
    override fun invoke() {
        onEdit(multa)
    }
}
