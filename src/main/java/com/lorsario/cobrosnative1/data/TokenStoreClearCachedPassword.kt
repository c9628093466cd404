/*
 * Removes the cached password entry from a preferences edit that the caller supplies and commits.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun TokenStore.clearCachedPassword(prefs: MutablePreferences) {
    prefs.remove(TokenStore.keyCachedPassword)
}
