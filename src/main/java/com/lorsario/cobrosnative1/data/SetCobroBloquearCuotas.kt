/*
 * Writes an Int to keyCobroBloquearCuotas, which saveCobroInfo clears on a cobro change.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCobroBloquearCuotas(value: Int) {
    this[TokenStore.keyCobroBloquearCuotas] = value
}
