/*
 * Renders the "Datos Principales" section for a client: a display-only route label built from the
 * ClienteDto, editable first and last name fields, and a disabled ID field. The name fields read
 * and write the caller's MutableState holders directly, so the caller owns that state and sees
 * each edit as it is typed. The cedula arrives as a plain String and nothing here writes it back.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.remote.ClienteDto

@Composable
internal fun LazyItemScope.ClientDataItem(cedula: String, cliente: ClienteDto, nombre: MutableState<String>, apellido: MutableState<String>) {
    CESectionGlassCard(title = "Datos Principales") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Asignar a Ruta (Cobro)",
                color = C_SLATE,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.05.sp
            )
            // The route label sits in a translucent, bordered surface with no click handler, so it
            // is display-only in this section.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color.White.copy(alpha = 0.7f),
                border = BorderStroke(0.6.dp, C_BORDER_IN)
            ) {
                ClientNombreCobroText(cliente = cliente)
            }
        }
        // Each change replaces nombre.value, which recomposes every reader of that state, this
        // field included.
        CELabeledField(
            "Nombre",
            nombre.value,
            { nombre.value = it }
        )
        CELabeledField(
            "Apellido",
            apellido.value,
            { apellido.value = it }
        )
        // The ID number cannot be edited here
        CELabeledField(
            "Cedula / DNI (Solo lectura)",
            cedula,
            {},
            enabled = false,
            readOnly = true
        )
    }
}
