/*
 * Records a sync timestamp under a per-cobro key when cobroId > 0 (for example 7); zero or
 * negative ids use the global key instead.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveLastSync(store: TokenStore, cobroId: Int, timestamp: Long) {
    if (cobroId > 0) {
        this[store.keyLastSyncForCobro(cobroId)] = timestamp
    } else {
        this[TokenStore.keyLastSync] = timestamp
    }
}
