/*
 * A two-tap button for registering a payment. The first tap parses the typed amount and checks it
 * against the debt limit. It then previews how many whole installments the amount covers and what
 * remainder is left, and stores that text and the amount in caller-owned state. Once
 * confirmationMessage is non-null, the next tap hands the stored amount to onConfirm. Setting
 * confirmationMessage back to null returns the button to its first step.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.math.floor

/**
 * Valida el monto ingresado y calcula el desglose en cuotas + residual.
 * - Si no hay mensaje de confirmación previo, valida y muestra el resumen.
 * - Si ya hay mensaje, confirma con el monto calculado.
 * - Si el monto excede la deuda actual, muestra un mensaje de error.
 */
internal class AbonoConfirmButton(
    private val maxAmount: Double,
    private val valorCuota: Double,
    private val onConfirm: (Double) -> Unit,
    private val loading: Boolean,
    private val confirmationMessage: MutableState<String?>,
    private val monto: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val calculatedMonto: MutableState<Double>,
) {
    @Composable
    fun Content() {
        Button(
            onClick = {
                if (confirmationMessage.value == null) {
                    val montoValue = monto.value.toDoubleOrNull()
                    // Blank, unparsable, zero or negative input returns without any message, and
                    // errorMessage is left as it was.
                    if (montoValue == null || montoValue <= 0) return@Button

                    // For example, 600 against a maxAmount of 500 sets the error and skips the
                    // preview.
                    if (montoValue > maxAmount) {
                        errorMessage.value = "El monto no puede exceder la deuda actual (${String.format("%.2f", maxAmount)})"
                        return@Button
                    }

                    // With no positive installment value there is nothing to split, so the first
                    // tap confirms at once with no preview.
                    if (valorCuota <= 0) {
                        onConfirm(montoValue)
                    } else {
                        // For example, 250 with valorCuota 100 gives 2 whole installments and a
                        // remainder of 50.00.
                        val cuotasEnteras = floor(montoValue / valorCuota).toInt()
                        val restante = montoValue % valorCuota
                        val preview = when {
                            // An amount below one installment still gets a preview; it will only
                            // count as a partial payment.
                            cuotasEnteras <= 0 -> "Este abono no alcanza para una cuota completa."
                            cuotasEnteras == 1 -> "Se marcara 1 casilla verde con este abono."
                            else -> "Se marcaran ${cuotasEnteras} casillas verdes con este abono."
                        }
                        // Remainders at or below 0.01 are treated as rounding noise and left out
                        // of the message.
                        val restanteMsg = if (restante > 0.01) {
                            " El restante ${String.format("%.2f", restante)} quedara como abono."
                        } else {
                            ""
                        }
                        confirmationMessage.value = "Confirmar: $preview$restanteMsg"
                        // The amount is kept here so that the second tap confirms the previewed
                        // value even if the text field changes later.
                        calculatedMonto.value = montoValue
                    }
                } else {
                    // Confirmación del usuario
                    onConfirm(calculatedMonto.value)
                }
            },
            enabled = !loading
        ) {
            // The label shows which step the next tap will run.
            Text(if (confirmationMessage.value == null) "Continuar" else "Confirmar")
        }
    }
}
