/*
 * Renders the guarantor card of the client edit list as a LazyItemScope extension: two labelled
 * fields that write each edit straight into MutableState values owned by the caller, with the
 * phone field flagged isPhone.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClientEditFiadorItem(
    private val nombreFiador: MutableState<String>,
    private val telefonoFiador: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CESectionGlassCard("Fiador") {
            CELabeledField("Nombre Fiador", nombreFiador.value, { nombreFiador.value = it })
            CELabeledField("Teléfono Fiador", telefonoFiador.value, { telefonoFiador.value = it }, isPhone = true)
        }
    }
}
