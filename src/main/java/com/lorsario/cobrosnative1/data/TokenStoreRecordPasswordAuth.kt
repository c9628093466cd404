/*
 * Stamps the last password authentication time and drops the cached password in the same edit.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.recordPasswordAuth(now: Long) {
    this[TokenStore.keyLastPasswordAuth] = now
    this.remove(TokenStore.keyCachedPassword)
}
