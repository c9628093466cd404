/*
 * Writes an Int to keyCobroUsarInteresMensual, which saveCobroInfo also clears on a cobro change.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCobroUsarInteresMensual(value: Int) {
    this[TokenStore.keyCobroUsarInteresMensual] = value
}
