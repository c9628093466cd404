/*
 * Writes an Int to keyCobroBloquearInteres, which saveCobroInfo clears on a cobro change.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCobroBloquearInteres(value: Int) {
    this[TokenStore.keyCobroBloquearInteres] = value
}
