/*
 * Binds one client to a click callback, so calling this with no arguments passes that stored
 * client along.
 */
package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.remote.ClienteDto

internal class ClientClickAction(
    private val onClientClick: (ClienteDto) -> Unit,
    private val client: ClienteDto
) : () -> Unit {

    override fun invoke() {
        onClientClick(client)
    }
}
