package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData

/**
 * Acción que confirma el abono del préstamo con los montos y estados capturados.
 */
internal class ClientsScreenConfirmAbonoAction(
    private val prestamo: PrestamoDetalleData,
    private val maxAmount: Double,
    private val valorCuota: Double,
    private val confirmationMessage: State<String?>,
    private val monto: State<String>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * Passes the State holders rather than their current values, so confirmAbono gets whatever
     * monto and confirmationMessage hold when this is invoked.
     */
    override fun invoke() {
        confirmAbono(prestamo, maxAmount, valorCuota, confirmationMessage, monto, errorMessage)
    }
}
