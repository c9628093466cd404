/*
 * Draws one tappable client row for the manual-route list. It has a white bordered card with the
 * paid-status dot, the full name and a detail line. Unlike ClientItem, it shows both the business
 * and the address when both are present, and it never shows an overdue tag.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * A row of the manual-route list: paid-today dot, name, and business or address; a tap selects
 * the client.
 */
@Composable
internal fun ManualRouteClientItem(
    cliente: ClienteDto,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(0.6.dp, C_BORDER_IN)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // PaidStatusDot is built from the client and invoked at once.
            PaidStatusDot(cliente)()
            Column {
                // Null name parts are dropped before joining, so a missing surname leaves no
                // trailing space.
                Text(
                    listOfNotNull(cliente.nombre, cliente.apellido).joinToString(" "),
                    color = C_DARK_TEXT,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Null and blank values are removed first, so the separator appears only between
                // two real values. For example, a business and an address give "business ·
                // address".
                Text(
                    listOfNotNull(cliente.negocio, cliente.direccion).filter { it.isNotBlank() }.joinToString(" · "),
                    color = C_DARK_TEXT.copy(alpha = 0.6f),
                    fontSize = 12.5.sp
                )
            }
        }
    }
}
