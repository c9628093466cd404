/*
 * Shows a client's nombre_cobro as one full-width, padded, semibold line, and uses "-" when the
 * field is null.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.ClienteDto

@Composable
fun ClientNombreCobroText(cliente: ClienteDto) {
    // Only null is replaced by the dash; an empty string is passed through and shows as blank
    // text.
    Text(
        text = cliente.nombre_cobro ?: "-",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        color = C_DARK_TEXT,
        fontSize = 14.5.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.02.sp
    )
}
