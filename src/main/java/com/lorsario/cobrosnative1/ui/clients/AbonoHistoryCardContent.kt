/*
 * Draws one row of a loan's payment history, with the registration date and the formatted amount
 * on the left. Edit and delete icon buttons can follow on the right, and each passes this same
 * abono back to its callback. Either button is shown only when its callback is non-null, so
 * callers hide an action by passing null. Content is an extension on ColumnScope, so it can only
 * be called from inside a Column body.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.lorsario.cobrosnative1.utils.CurrencyUtils

/**
 * Muestra una tarjeta con la información de un abono del historial del préstamo,
 * incluyendo la fecha de registro, el monto formateado y botones de editar y
 * eliminar si las callbacks están disponibles. Los botones se ubican en la
 * misma fila con íconos al lado del monto.
 */
class AbonoHistoryCardContent(
    private val onEdit: ((AbonoDto) -> Unit)?,
    private val abono: AbonoDto,
    private val onDelete: ((AbonoDto) -> Unit)?,
    private val currencySymbol: String,
    private val currencyCode: String
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Inside the Row this is RowScope weight. The text column takes all width left over by
            // the icons, which pushes the buttons to the end.
            Column(modifier = Modifier.weight(1f)) {
                // A missing registration date is shown as "-" rather than left blank.
                Text(text = abono.fecha_registro ?: "-", fontSize = 12.sp)
                // The stored amount is parsed before formatting. If parsing yields null, the row
                // shows zero in the given currency instead of failing.
                Text(
                    text = CurrencyUtils.formatCurrency(CurrencyUtils.parseFlexibleNumber(abono.monto) ?: 0.0, currencySymbol, currencyCode),
                    fontWeight = FontWeight.Bold
                )
            }

            // Botones de edición y eliminación
            if (onEdit != null) {
                // The button is fixed at 40dp, and the delete button matches it, so both actions
                // line up at the same size.
                IconButton(
                    onClick = { onEdit(abono) },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(Icons.Default.Edit, contentDescription = "Editar", tint = MaterialTheme.colorScheme.onSurface)
                }
            }
            // The delete button is independent of edit, so a row can offer either action alone.
            if (onDelete != null) {
                IconButton(
                    onClick = { onDelete(abono) },
                    modifier = Modifier.size(40.dp)
                ) {
                    // The error color marks delete as the destructive action, while edit uses the
                    // normal onSurface color.
                    Icon(Icons.Default.Delete, contentDescription = "Eliminar", tint = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
