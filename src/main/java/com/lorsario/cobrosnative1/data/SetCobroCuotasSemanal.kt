/*
 * Writes an Int to keyCobroCuotasSemanal, which saveCobroInfo clears on a cobro change.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCobroCuotasSemanal(value: Int) {
    this[TokenStore.keyCobroCuotasSemanal] = value
}
