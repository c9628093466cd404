package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Cupo por defecto del cobro (0.0 si no hay valor). */
internal val TokenStore.cobroCupoDefault: Flow<Double>
    get() = dataStore.data.map { it[TokenStore.keyCobroCupoDefault] ?: 0.0 }
