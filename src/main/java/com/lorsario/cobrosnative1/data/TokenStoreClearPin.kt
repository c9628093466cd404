/*
 * Removes the PIN key from this edit; an absent key is simply ignored.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearPin() {
    this.remove(TokenStore.keyPin)
}
