package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Quita el PIN guardado de las preferencias.
 */
internal fun MutablePreferences.removePin() {
    // Removing an absent key changes nothing, so calling this twice is fine.
    remove(TokenStore.keyPin)
}
