package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.remote.ClienteDto

// Maps a list index to the key of the item at that index.
class ItemKeyFunction(
    private val key: (ClienteDto) -> Any,
    private val items: List<ClienteDto>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items throws. The key comes from the item, not from its position.
        return this.key.invoke(this.items[index])
    }
}
