package com.lorsario.cobrosnative1.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Siempre devuelve un Int (0 si no hay valor). */
internal val TokenStore.cobroCuotasFlow: Flow<Int>
    get() = dataStore.data.map { it[TokenStore.keyCobroCuotas] ?: 0 }
