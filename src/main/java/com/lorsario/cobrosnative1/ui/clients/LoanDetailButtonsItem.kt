/*
 * Draws the action area of a loan detail list item: feedback text, then full-width buttons for
 * WhatsApp messages, cuota confirmation, fines and undoing a payment. All state comes from the
 * caller as Compose State objects, and the click handlers read them again, so each click sees
 * current values. Dialog buttons only set MutableState flags, which the caller must observe to
 * show its dialogs. WhatsApp buttons build a message and pass it to openWhatsAppMessage. While
 * actionLoading is true, every button except the receipt one is disabled.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData
import com.lorsario.cobrosnative1.utils.CurrencyUtils

internal class LoanDetailButtonsItem(
    private val context: Context,
    private val loanDetail: State<PrestamoDetalleData?>,
    private val lastWhatsappReceiptMessage: MutableState<String?>,
    private val selectedCuotas: SnapshotStateList<Int>,
    private val currencySymbol: State<String>,
    private val currencyCode: State<String>,
    private val data: PrestamoDetalleData,
    private val actionError: State<String?>,
    private val actionMessage: State<String?>,
    private val actionLoading: State<Boolean>,
    private val showConfirmDialog: MutableState<Boolean>,
    private val showMultaDialog: MutableState<Boolean>,
    private val showUndoCuotaDialog: MutableState<Boolean>,
) {
    /**
     * Emits its children straight into the caller's lazy item, separated by fixed-height spacers;
     * each State read here makes the item recompose when that value changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Spacer(Modifier.height(8.dp))
            // The error and success lines are independent, so both show at once if both states are
            // set.
            actionError.value?.let { Text(text = it, color = Color.Red, fontSize = 12.sp) }
            actionMessage.value?.let { Text(text = it, color = Color(0xFF22C55E), fontSize = 12.sp) }
            // The receipt button appears only for a non-null, non-blank message, and unlike the
            // others it stays enabled during loading.
            if (lastWhatsappReceiptMessage.value?.isNotBlank() == true) {
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = { onWhatsappReceiptClick(context, loanDetail, lastWhatsappReceiptMessage) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF25D366)),
                ) {
                    Text("Enviar comprobante por WhatsApp", color = Color.White)
                }
            }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { onConfirmCuotasClick(selectedCuotas, context, loanDetail, currencySymbol, currencyCode, showConfirmDialog) },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedCuotas.isNotEmpty() && !actionLoading.value,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E)),
            ) {
                LoanDetailLoadingLabel(actionLoading.value)
            }
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { onSaldoWhatsappClick(context, loanDetail, currencySymbol, currencyCode) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !actionLoading.value,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF25D366)),
            ) {
                Text("Notificar saldo por WhatsApp", color = Color.White)
            }
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { showMultaDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !actionLoading.value,
                colors = ButtonDefaults.buttonColors(containerColor = C_RED_500),
            ) {
                Text("Aplicar multa", color = Color.White)
            }
            // Undo is only offered once at least one cuota has been paid
            if (data.cuotas_list.orEmpty().any { it.estado == "pagado" }) {
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { showUndoCuotaDialog.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !actionLoading.value,
                    colors = ButtonDefaults.buttonColors(containerColor = C_SOFT_GRAY),
                ) {
                    Text("Deshacer pago de cuota", color = Color.White)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    private fun onWhatsappReceiptClick(
        context: Context,
        loanDetail: State<PrestamoDetalleData?>,
        lastWhatsappReceiptMessage: MutableState<String?>,
    ) {
        // Both values are read when the button is pressed, not when it was composed.
        val message = lastWhatsappReceiptMessage.value
        val phone = loanDetail.value?.telefono
        // The trailing lambda shows a toast about the missing phone number.
        openWhatsAppMessage(context, phone, message) {
            Toast.makeText(context, "El cliente no tiene telefono registrado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the confirmation dialog only when the selected cuotas fit within the remaining debt;
     * otherwise it shows a toast with both formatted amounts.
     */
    private fun onConfirmCuotasClick(
        selectedCuotas: SnapshotStateList<Int>,
        context: Context,
        loanDetail: State<PrestamoDetalleData?>,
        currencySymbol: State<String>,
        currencyCode: State<String>,
        showConfirmDialog: MutableState<Boolean>,
    ) {
        // Missing or unparseable values count as 0.0, so a missing debt rejects any selection with
        // a positive cuota value.
        val cuotaValue = CurrencyUtils.parseFlexibleNumber(loanDetail.value?.valor_cuota) ?: 0.0
        val debt = CurrencyUtils.parseFlexibleNumber(loanDetail.value?.deuda) ?: 0.0
        // Every selected cuota is priced at the same valor_cuota; with 50 per cuota, three
        // selected give 150.
        val totalSelected = cuotaValue * selectedCuotas.size
        // The 0.01 margin lets float rounding pass, e.g. 3 × 33.33 against a debt of 99.99; with
        // debt 120 and cuota 50, two cuotas (100) pass and three (150) are refused.
        if (totalSelected > debt + 0.01) {
            Toast.makeText(
                context,
                "El valor de las cuotas seleccionadas (${CurrencyUtils.formatCurrency(totalSelected, currencySymbol.value, currencyCode.value)}) excede la deuda actual (${CurrencyUtils.formatCurrency(debt, currencySymbol.value, currencyCode.value)})",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            showConfirmDialog.value = true
        }
    }

    private fun onSaldoWhatsappClick(
        context: Context,
        loanDetail: State<PrestamoDetalleData?>,
        currencySymbol: State<String>,
        currencyCode: State<String>,
    ) {
        // The balance message is rebuilt from current loan data on each click, even when
        // loanDetail holds null.
        val message = buildWhatsappSaldoMessage(loanDetail.value, currencySymbol.value, currencyCode.value)
        val phone = loanDetail.value?.telefono
        openWhatsAppMessage(context, phone, message) {
            Toast.makeText(context, "El cliente no tiene telefono registrado", Toast.LENGTH_SHORT).show()
        }
    }
}
