/*
 * Writes a String to keyCobroFrecuenciasPermitidas unchanged; saveCobroInfo clears this key on a
 * cobro change.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCobroFrecuenciasPermitidas(value: String) {
    this[TokenStore.keyCobroFrecuenciasPermitidas] = value
}
