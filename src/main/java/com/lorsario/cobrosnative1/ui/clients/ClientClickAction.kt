package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * Binds one client to the click callback so it can run with no arguments.
 */
internal class ClientClickAction(private val onClientClick: (ClienteDto) -> Unit, private val client: ClienteDto) : Function0<Unit> {
    override fun invoke() {
        this.onClientClick.invoke(this.client)
    }
}
