/*
 * Records the selected cobro's id and name in the preferences being edited. When the id differs
 * from the stored one, it first removes every cached per-cobro setting, the last sync marker and
 * the shared ETag, so that values from the previous cobro are not reused.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveCobroInfo(id: Int, nombre: String?) {
    // Detectar cambio de cobro — invalidar caches scoped al cobro anterior.
    val prev = this[TokenStore.keyCobroId]?.toIntOrNull() ?: 0
    if (prev != id) {
        remove(TokenStore.keyLastCaja)
        remove(TokenStore.keyUltimaLiquidada)
        remove(TokenStore.keyCobroDetalle)
        remove(TokenStore.keyCobroDetalleTimestamp)
        remove(TokenStore.keyCurrencySymbol)
        remove(TokenStore.keyCobroBloquearFechas)
        remove(TokenStore.keyCobroCupoDefault)
        remove(TokenStore.keyCobroInteres)
        remove(TokenStore.keyCobroBloquearInteres)
        remove(TokenStore.keyCobroUsarInteresMensual)
        remove(TokenStore.keyCobroInteresMensual)
        remove(TokenStore.keyCobroCuotas)
        remove(TokenStore.keyCobroBloquearCuotas)
        remove(TokenStore.keyCobroCuotasSemanal)
        remove(TokenStore.keyCobroFrecuenciasPermitidas)
        remove(TokenStore.keyLastSync)
        remove(TokenStore.keyETag)
    }
    // This is written after the removals, so the next call compares against this id.
    this[TokenStore.keyCobroId] = id.toString()
    // A null nombre leaves any existing stored name in place.
    if (nombre != null) this[TokenStore.keyCobroNombre] = nombre
}
