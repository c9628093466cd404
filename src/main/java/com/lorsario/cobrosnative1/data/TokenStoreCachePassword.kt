/*
 * Writes the password under the cached-password key; recordPasswordAuth later removes it.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.cachePassword(password: String) {
    this[TokenStore.keyCachedPassword] = password
}
