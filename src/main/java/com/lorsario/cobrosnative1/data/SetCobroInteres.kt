/*
 * Writes a Double to keyCobroInteres, which saveCobroInfo clears on a cobro change.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCobroInteres(value: Double) {
    this[TokenStore.keyCobroInteres] = value
}
