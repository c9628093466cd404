package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * Contenido de cada ítem de la lista de clientes. Mantiene estable la lambda de clic entre
 * recomposiciones con `remember(onClientClick, dto) { ... }`: solo se crea de nuevo cuando
 * cambia el callback o el cliente del slot.
 */
internal fun ClientItemContent(
    items: List<ClienteDto>,
    onClientClick: (ClienteDto) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val dto = items[index]
    val onClick = remember(onClientClick, dto) { { onClientClick(dto) } }

    ClientItem(dto, onClick)
}
