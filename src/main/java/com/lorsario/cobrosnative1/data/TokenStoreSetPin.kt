/*
 * Writes the PIN string as given under the PIN key; clearPin removes it.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPin(pin: String) {
    this[TokenStore.keyPin] = pin
}
