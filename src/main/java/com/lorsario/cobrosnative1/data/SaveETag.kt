/*
 * Stores a sync ETag in the preferences being edited.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveETag(store: TokenStore, cobroId: Int, etag: String) {
    // A positive cobro id gets its own per-cobro key. Zero or negative ids fall back to the shared
    // keyETag, which saveCobroInfo removes on a cobro change.
    if (cobroId > 0) this[store.keyETagForCobro(cobroId)] = etag
    else this[TokenStore.keyETag] = etag
}
