package com.lorsario.cobrosnative1.ui.results

// Default item key: no explicit key for any item.
object NoItemKey : Function1<Any?, Nothing?> {
    /**
     * A null key for every item makes the lazy list key items by their position.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
