/*
 * Draws one lazy-list row by taking the client at the given index and wrapping the click callback
 * so it receives that client.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorsario.cobrosnative1.data.remote.ClienteDto

@Composable
internal fun LazyItemScope.ManualRouteItemContent(
    items: List<ClienteDto>,
    onClientClick: (ClienteDto) -> Unit,
    index: Int,
) {
        // Throws IndexOutOfBoundsException if index falls outside items, so callers must pass
        // indices from this same list.
        val cliente = items[index]
        ManualRouteClientItem(
            cliente = cliente,
            onClick = { onClientClick(cliente) }
        )
    }
