/*
 * Builds the loan summary for one lazy-list item from a single PrestamoDetalleData, as a column of
 * labelled DetailCards arranged in rows. Money fields arrive as text, are parsed with
 * CurrencyUtils.parseFlexibleNumber, and are formatted with the symbol and code read from State,
 * so a currency change recomposes the cards. Taps only set the shared dialog flags (multa list,
 * abono history, new abono) to true and never reset them.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData
import com.lorsario.cobrosnative1.utils.CurrencyUtils

// Contenido del item con el resumen del préstamo en la pantalla de detalle
internal class LoanDetailItem(
    private val data: PrestamoDetalleData,
    private val currencySymbol: State<String>,
    private val currencyCode: State<String>,
    private val showMultaListDialog: MutableState<Boolean>,
    private val showAbonoHistoryDialog: MutableState<Boolean>,
    private val showAbonoDialog: MutableState<Boolean>,
) {
    /**
     * The operator form lets the caller invoke an instance like a composable function inside a
     * lazy item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Código de Préstamo
            if (!data.codigo_prestamo.isNullOrEmpty()) {
                // Shown only when the code is non-null and non-empty, so an absent code leaves no
                // blank row.
                Text(
                    text = "Codigo Prestamo: ${data.codigo_prestamo}",
                    color = Color(0xFF0F172A),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }

            // Fila 1: Fecha + Monto
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DetailCard("Fecha", data.fecha_prestamo ?: "-", modifier = Modifier.weight(1f))
                // A null or unparsable monto falls back to 0.0, so the card shows a formatted zero
                // rather than failing.
                DetailCard("Valor Prestamo", CurrencyUtils.formatCurrency(CurrencyUtils.parseFlexibleNumber(data.monto) ?: 0.0, currencySymbol.value, currencyCode.value), modifier = Modifier.weight(1f))
            }

            // Fila 2: Saldo Pendiente (Highlighted if multas)
            val remainingVal = CurrencyUtils.parseFlexibleNumber(data.deuda) ?: 0.0
            val remainingStr = CurrencyUtils.formatCurrency(remainingVal, currencySymbol.value, currencyCode.value)
            // A null list and an empty list both count as no multas, leaving the card
            // unhighlighted.
            val hasMultas = !data.multas_list.isNullOrEmpty()
            // The tap opens the multa list even when hasMultas is false; isLive only changes what
            // is passed to the card.
            DetailCard(
                label = "Saldo Pendiente (Cuanto Debe)",
                value = remainingStr,
                isFullWidth = true,
                isLive = hasMultas,
                modifier = Modifier.fillMaxWidth(),
                onClick = { showMultaListDialog.value = true }
            )

            // Fila 3: Finaliza + Atraso
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DetailCard("Finaliza", data.fecha_terminar ?: "-", modifier = Modifier.weight(1f))
                
                // Usar dias_atraso si es mayor que cero; si no, calcularlo a partir de las cuotas
                val overdueDays = if ((data.dias_atraso ?: 0) > 0) {
                    data.dias_atraso ?: 0
                } else {
                    // A null cuotas_list is passed as an empty list.
                    calculateDaysOverdue(data.cuotas_list ?: emptyList())
                }
                DetailCard("Atraso", "$overdueDays dias", modifier = Modifier.weight(1f))
            }

            // Fila 4: Diario + Total Abonos
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DetailCard("Diario", CurrencyUtils.formatCurrency(CurrencyUtils.parseFlexibleNumber(data.valor_cuota) ?: 0.0, currencySymbol.value, currencyCode.value), modifier = Modifier.weight(1f))
                // Keyed on data, so the sum is recomputed only when a different (unequal) data
                // value arrives; for monto values "100", null and "50" the total is 150.0.
                val totalAbonos = remember(data) {
                    (data.abonos_list ?: emptyList()).sumOf { CurrencyUtils.parseFlexibleNumber(it.monto) ?: 0.0 }
                }
                // Formatting stays outside remember so currency changes apply without re-summing.
                val totalAbonosStr = CurrencyUtils.formatCurrency(totalAbonos, currencySymbol.value, currencyCode.value)
                // The card body and its action are separate targets: the body opens the abono
                // history, and the action opens the new-abono dialog.
                DetailCard(
                    label = "Total Abonos",
                    value = totalAbonosStr,
                    modifier = Modifier.weight(1f).clickable { showAbonoHistoryDialog.value = true },
                    onActionClick = { showAbonoDialog.value = true }
                )
            }
        }
    }
}
