/*
 * Removes the last-sync and ETag entries for one cobro from a preferences edit that the caller
 * supplies.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun TokenStore.clearSyncDataForCurrentCobro(prefs: MutablePreferences, cobroId: Int) {
    // A zero or negative id clears the keys that are not tied to any cobro.
    if (cobroId > 0) {
        prefs.remove(keyLastSyncForCobro(cobroId))
        prefs.remove(keyETagForCobro(cobroId))
    } else {
        prefs.remove(TokenStore.keyLastSync)
        prefs.remove(TokenStore.keyETag)
    }
}
