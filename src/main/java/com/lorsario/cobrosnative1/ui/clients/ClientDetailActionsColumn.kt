/*
 * Lays out the client-detail action rows, each separated by a divider. WhatsApp and location rows
 * are built from the client's own fields. The map, edit and accounts rows forward to callbacks
 * supplied by the caller. The last row only raises a shared MutableState flag, leaving it to
 * whoever owns the flag to show and dismiss the notify dialog.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import java.util.Locale

internal class ClientDetailActionsColumn(
    private val dto: ClienteDto,
    private val context: Context,
    private val onShowMap: () -> Unit,
    private val onEdit: () -> Unit,
    private val onViewAccounts: (ClienteDto) -> Unit,
    private val showNotifyDialog: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Remembered on dto and context, so the same click lambda is reused until the client
            // or context changes. Example: telefono " +57 300-123 " trims and filters to
            // "+57300123".
            val sendWhatsApp = remember(dto, context) {
                {
                    // wa.me only accepts digits and a leading '+'
                    val digits = dto.telefono
                        ?.trim()
                        .orEmpty()
                        .filter { it.isDigit() || it == '+' }
                    // A missing, blank or symbol-only phone leaves digits empty, and then a tap
                    // does nothing.
                    if (digits.isNotEmpty()) {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits")))
                    }
                }
            }
            ActionRow(
                title = "Enviar reporte WhatsApp",
                subtitle = dto.telefono.orEmpty(),
                onClick = sendWhatsApp
            )
            HorizontalDivider(color = Color(0xFFE5E7EB))

            // Example: direccion "Calle 5", lat 4.5, lng -74.1 gives "Calle 5 · Lat 4.500000 · Lng
            // -74.100000".
            val detalleUbicacion = buildString {
                if (!dto.direccion.isNullOrBlank()) append(dto.direccion)
                // Both coordinates must be present, and the pair (0.0, 0.0) is treated as no
                // location, while a single zero such as lat 0.0, lng 12.0 still shows.
                if (dto.lat != null && dto.lng != null && (dto.lat != 0.0 || dto.lng != 0.0)) {
                    if (isNotEmpty()) append(" · ")
                    append("Lat ")
                    // Locale.US keeps '.' as the decimal separator whatever the device locale is.
                    append(String.format(Locale.US, "%.6f", dto.lat))
                    append(" · Lng ")
                    append(String.format(Locale.US, "%.6f", dto.lng))
                }
                // This fallback appears only when there is neither an address nor a usable
                // coordinate pair.
                if (isEmpty()) append("Sin ubicación registrada")
            }
            ActionRow(
                title = "Ubicación registrada",
                subtitle = detalleUbicacion,
                onClick = { }
            )
            HorizontalDivider(color = Color(0xFFE5E7EB))

            ActionRow(
                title = "Ver en mapa",
                subtitle = "Abrir mapa con la ubicación de este cliente",
                onClick = onShowMap
            )
            HorizontalDivider(color = Color(0xFFE5E7EB))

            ActionRow(
                title = "Modificar cliente",
                subtitle = "Editar datos basicos",
                onClick = onEdit
            )
            HorizontalDivider(color = Color(0xFFE5E7EB))

            // The current dto is passed along, so the callback receives the client being shown.
            ActionRow(
                title = "Ver cuentas",
                subtitle = "Prestamos y cuotas",
                onClick = { onViewAccounts(dto) }
            )
            HorizontalDivider(color = Color(0xFFE5E7EB))

            // This row only sets the flag to true and never resets it.
            ActionRow(
                title = "Notificar NO pago",
                subtitle = "Registrar novedad de visita",
                onClick = { showNotifyDialog.value = true }
            )
        }
    }
}
