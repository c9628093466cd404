/*
 * Writes the lock timeout, in minutes, into this preferences edit unchanged.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveLockTimeoutMinutes(minutes: Long) {
    this[TokenStore.keyLockTimeoutMinutes] = minutes
}
