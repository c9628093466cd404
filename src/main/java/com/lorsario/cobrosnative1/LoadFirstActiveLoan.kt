package com.lorsario.cobrosnative1

import android.content.Context
import android.widget.Toast
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.model.PendingClientSimple

/**
 * Carga el primer préstamo activo de un cliente y lo selecciona, o muestra un
 * Toast de error si no se encuentra ningún préstamo activo.
 */
suspend fun loadFirstActiveLoan(
    repository: ClientsRepository,
    pend: PendingClientSimple,
    onLoanSelected: (Int) -> Unit,
    context: Context
) {
    val accountsResult = repository.loadClientAccounts(pend.id)
    // Only the first active loan is used; a failed request, no active loans, or an id of zero or
    // less all show the Toast.
    val loanId = accountsResult.getOrNull()?.activos?.firstOrNull()?.id
    if (loanId != null && loanId > 0) {
        onLoanSelected(loanId)
    } else {
        Toast.makeText(context, "No se encontró préstamo activo para este cliente.", Toast.LENGTH_LONG).show()
    }
}
