/*
 * Renders the injections block of the results screen as a composable object, where invoking the
 * instance draws the UI from the constructor values. Two MutableState flags are shared with the
 * caller: the add button sets the dialog flag to true, and the toggle button flips the list flag,
 * which decides whether the per-injection rows are shown. The caller keeps ownership of deletion
 * and message clearing through the callbacks. While loading is true, the add button and every
 * delete link are disabled. Success and error texts are drawn below everything else.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.remote.InyeccionDto
import com.lorsario.cobrosnative1.utils.CurrencyUtils

// Content of the inyecciones section: header with total, add/toggle buttons, optional list and status messages.
internal class InyeccionesSectionContent(
    private val inyecciones: List<InyeccionDto>,
    private val inyeccionMessage: String?,
    private val inyeccionError: String?,
    private val inyeccionTotal: Double,
    private val symbol: String,
    private val code: String,
    private val inyeccionLoading: Boolean,
    private val onClearInyeccionMessages: () -> Unit,
    private val showInyeccionDialog: MutableState<Boolean>,
    private val showInyeccionesList: MutableState<Boolean>,
    private val onDeleteInyeccion: (Int) -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "Inyección", color = Color(0xFF334155), fontSize = 13.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.05.sp)
                    Text(text = "Capital que entra a la caja para prestar", color = C_SOFT_GRAY, fontSize = 11.sp)
                }
                // The header total is taken as given from inyeccionTotal and is not summed from
                // the listed rows, so the two can disagree if the caller passes a different
                // figure.
                Text(text = CurrencyUtils.formatCurrency(inyeccionTotal, symbol, code), color = C_MINT_700, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Clearing the old message and error before opening the dialog keeps a stale
                // status line from showing under the new entry.
                val onClickDialog = remember(onClearInyeccionMessages) { { onClearInyeccionMessages(); showInyeccionDialog.value = true } }
                OutlinedButton(onClick = onClickDialog, modifier = Modifier.weight(1f), enabled = !inyeccionLoading, shape = RoundedCornerShape(12.dp), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp), content = ResultsScreenPieces.agregarInyeccionLabel)
                // The toggle only appears when there is something to list; with an empty list the
                // add button fills the row alone through its weight.
                if (inyecciones.isNotEmpty()) {
                    val onToggleList = remember { { showInyeccionesList.value = !showInyeccionesList.value } }
                    TextButton(onClick = onToggleList, contentPadding = PaddingValues(horizontal = 8.dp)) { InyeccionesToggleContent(inyecciones, showInyeccionesList) }
                }
            }
            // Both checks are needed because the list flag can stay true after the last injection
            // is deleted. In that case nothing is drawn, and the rows reappear on their own once
            // an injection exists again.
            if (showInyeccionesList.value && inyecciones.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                for (dto in inyecciones) {
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // A null, empty or whitespace-only detalle falls back to the generic
                        // label, so every row has visible text.
                        val detalle = dto.detalle?.takeIf { it.isNotBlank() } ?: "Inyección"
                        Text(text = detalle, modifier = Modifier.weight(1f), color = Color(0xFF334155), fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        val amount = CurrencyUtils.parseFlexibleNumber(dto.monto)
                        Text(text = CurrencyUtils.formatCurrency(amount ?: 0.0, symbol, code), modifier = Modifier.padding(horizontal = 8.dp), color = C_MINT_700, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                        // Keying on dto gives each row its own lambda bound to that row's id, so a
                        // click deletes the matching injection.
                        val onDelete = remember(onDeleteInyeccion, dto) { { onDeleteInyeccion(dto.id) } }
                        Text(text = "Eliminar", modifier = Modifier.clickable(enabled = !inyeccionLoading, onClick = onDelete), color = Color(0xFFB91C1C), fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // The message and the error are checked independently, so both can appear together; a
            // null or blank value draws nothing.
            if (!inyeccionMessage.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = inyeccionMessage, color = C_MINT_700, fontSize = 12.sp)
            }
            if (!inyeccionError.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = inyeccionError, color = Color(0xFFB91C1C), fontSize = 12.sp)
            }
        }
    }
}
