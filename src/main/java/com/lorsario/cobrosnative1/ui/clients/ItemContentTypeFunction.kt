package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.remote.ClienteDto

// Maps a list index to the content type of the item at that index.
class ItemContentTypeFunction(
    private val contentType: (ClienteDto) -> Any?,
    private val items: List<ClienteDto>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws, and the mapped content type may be null.
        return this.contentType.invoke(this.items[index])
    }
}
