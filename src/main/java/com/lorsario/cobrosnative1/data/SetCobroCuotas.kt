/*
 * Writes an Int to keyCobroCuotas, which saveCobroInfo clears on a cobro change.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCobroCuotas(value: Int) {
    this[TokenStore.keyCobroCuotas] = value
}
