/*
 * Writes a Double to keyCobroCupoDefault, which saveCobroInfo clears on a cobro change.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCobroCupoDefault(cupo: Double) {
    this[TokenStore.keyCobroCupoDefault] = cupo
}
