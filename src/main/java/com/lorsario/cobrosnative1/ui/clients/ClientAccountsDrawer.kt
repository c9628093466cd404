/*
 * Draws a client's accounts drawer. Opening it loads the client's accounts and lists the active
 * loans, and two saved flags swap that list for the new-loan screen or one loan's detail. The loan
 * detail reads viewModel.loanDetail and shows a summary, a grid of tickable cuotas and action
 * buttons. It also opens dialogs for paying or undoing cuotas and for applying, editing and
 * deleting multas and abonos. Most dialog flags are local remembered state. The pay-cuotas flag is
 * owned by the caller through FieldState. The payment history screen builds a merged, date-sorted
 * list of paid cuotas and abonos from the same loanDetail.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.lorsario.cobrosnative1.data.remote.MultaDto
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData
import com.lorsario.cobrosnative1.utils.CurrencyUtils

/**
 * The accounts drawer (isDrawerOpen + accountClientId): a client's loans, from the local copy first
 * and then the server, one loan's detail with its payments, and the new-loan screen.
 */
@Composable
fun ClientAccountsDrawer(
    viewModel: ClientsViewModel,
    clientId: Int,
    cobroId: Int,
    isConfirmVisible: Boolean,
    onConfirmOpen: () -> Unit,
    onConfirmClose: () -> Unit,
    onHistoryOpen: () -> Unit,
    onClose: () -> Unit,
) {
    val accounts by viewModel.accountsByClient.collectAsState()
    val loadingId by viewModel.accountsLoadingId.collectAsState()
    val errors by viewModel.accountsErrorByClient.collectAsState()
    val clients by viewModel.clients.collectAsState()
    // Kept as State objects rather than delegated values, so the children read the current symbol
    // and code when they draw.
    val currencySymbol = viewModel.currencySymbol.collectAsState()
    val currencyCode = viewModel.currencyCode.collectAsState()
    // Keyed on clientId, so opening another client starts on the list again, while the saveable
    // state survives configuration changes for the same client.
    var selectedLoanId by rememberSaveable(clientId) { mutableStateOf<Int?>(null) }
    var showAddLoan by rememberSaveable(clientId) { mutableStateOf(false) }

    // Runs on first composition and again whenever clientId changes, so each client triggers its
    // own load.
    LaunchedEffect(clientId) { viewModel.loadClientAccounts(clientId) }
    // Enabled only inside the detail or the add-loan view, where back returns to the list. On the
    // list itself the back press falls through to other handlers.
    BackHandler(enabled = selectedLoanId != null || showAddLoan) {
        selectedLoanId = null
        showAddLoan = false
    }

    // Registered after the BackHandler so back still works here. The header, the list and the
    // detail are not composed at all while adding a loan.
    if (showAddLoan) {
        AddLoanScreen(viewModel, clientId, cobroId, onBack = { showAddLoan = false })
        return
    }
    // Null until clients contains this id. With both names missing, the title trims to "Cuentas
    // de".
    val cliente = clients.firstOrNull { it.id == clientId }
    Surface(modifier = Modifier.fillMaxSize(), color = C_SOFT_BG) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Back steps from the detail to the list first, and only calls onClose when no
                // loan is open.
                BackButton { if (selectedLoanId != null) selectedLoanId = null else onClose() }()
                Text(
                    if (selectedLoanId != null) "Detalle del prestamo"
                    else "Cuentas de ${listOfNotNull(cliente?.nombre, cliente?.apellido).joinToString(" ")}".trim(),
                    color = Color(0xFF0F172A), fontWeight = FontWeight.Bold, fontSize = 18.sp
                )
            }
            // Copied to a local value because a delegated var cannot be smart cast to non-null.
            val loanId = selectedLoanId
            if (loanId != null) {
                // Writing true calls onConfirmOpen and false calls onConfirmClose, so the pay
                // dialog's visibility lives with the caller.
                LoanDetailContent(viewModel, loanId, currencySymbol, currencyCode, FieldState(isConfirmVisible) { if (it) onConfirmOpen() else onConfirmClose() }, onHistoryOpen)
                // Skips the progress bar, the loan list and the "Nuevo prestamo" button while a
                // loan is open.
                return@Column
            }
            // Shown only when the loading id is this client's, so a load for another client does
            // not show a bar here.
            if (loadingId == clientId) LinearProgressIndicator(Modifier.fillMaxWidth())
            errors[clientId]?.let { Text(it, color = C_RED_500, modifier = Modifier.padding(16.dp)) }
            // Typed as List<Any?> to fit the index adapters. The key lambda casts each item to
            // PrestamoResumenDto, so every element must be that type.
            val activos: List<Any?> = accounts[clientId]?.activos.orEmpty()
            // The empty message is hidden only while this client loads, so it can appear together
            // with an error text.
            if (activos.isEmpty() && loadingId != clientId) {
                Text("Este cliente no tiene prestamos activos", color = C_SOFT_GRAY, modifier = Modifier.padding(16.dp))
            }
            // The detail request starts in the same tap that opens the detail view. That view then
            // shows whatever viewModel.loanDetail holds.
            val itemContent = ClientAccountItemContent(activos, { loan ->
                viewModel.loadLoanDetail(loan.id)
                selectedLoanId = loan.id
            }, currencySymbol, currencyCode)
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Loan ids are the item keys, and LazyColumn requires keys to be unique, so
                // activos must not hold two loans with the same id.
                items(
                    count = activos.size,
                    key = ClientAccountIndexKey({ (it as com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto).id }, activos),
                    contentType = ClientAccountIndexContentType(ClientAccountNullContentType, activos),
                ) { index -> itemContent(this, index) }
            }
            // Placed after the list, which takes weight(1f), so the button stays pinned at the
            // bottom.
            Button(
                onClick = { showAddLoan = true },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = C_MINT_600)
            ) { Text("Nuevo prestamo", color = Color.White) }
        }
    }
}

/**
 * Shows what viewModel.loanDetail holds, not a lookup by loanId. loanId only keys the cuota
 * selection and the last receipt message, so those reset when another loan opens.
 */
@Composable
private fun LoanDetailContent(
    viewModel: ClientsViewModel,
    loanId: Int,
    currencySymbol: androidx.compose.runtime.State<String>,
    currencyCode: androidx.compose.runtime.State<String>,
    showConfirmDialog: MutableState<Boolean>,
    onHistoryOpen: () -> Unit,
) {
    val context = LocalContext.current
    val loanDetail = viewModel.loanDetail.collectAsState()
    val detailError by viewModel.loanDetailError.collectAsState()
    val actionError = viewModel.loanActionError.collectAsState()
    val actionMessage = viewModel.loanActionMessage.collectAsState()
    val actionLoading = viewModel.loanActionLoading.collectAsState()
    // Holds cuota ids, not positions, and starts empty for each loanId.
    val selectedCuotas = remember(loanId) { mutableStateListOf<Int>() }
    val lastWhatsappReceiptMessage = remember(loanId) { mutableStateOf<String?>(null) }
    val showMultaDialog = remember { mutableStateOf(false) }
    val showMultaListDialog = remember { mutableStateOf(false) }
    val showUndoCuotaDialog = remember { mutableStateOf(false) }
    val showAbonoDialog = remember { mutableStateOf(false) }
    val showAbonoHistoryDialog = remember { mutableStateOf(false) }
    val editingMulta = remember { mutableStateOf<MultaDto?>(null) }
    val editingAbono = remember { mutableStateOf<AbonoDto?>(null) }

    // While no detail is loaded, nothing but a centred error text or a spinner is drawn.
    val data = loanDetail.value
    if (data == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (detailError != null) Text(detailError ?: "", color = C_RED_500) else CircularProgressIndicator(color = C_MINT_600)
        }
        return
    }
    // Read once per composition, so the dialog texts and callbacks below use the symbol and code
    // current at that moment.
    val sym = currencySymbol.value
    val code = currencyCode.value
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { LoanDetailItem(data, currencySymbol, currencyCode, showMultaListDialog, showAbonoHistoryDialog, showAbonoDialog)(this) }
        // A null cuotas_list draws an empty grid.
        item { CuotaGrid(data.cuotas_list.orEmpty(), selectedCuotas) }
        item {
            LoanDetailButtonsItem(
                context, loanDetail, lastWhatsappReceiptMessage, selectedCuotas, currencySymbol, currencyCode, data,
                actionError, actionMessage, actionLoading, showConfirmDialog, showMultaDialog, showUndoCuotaDialog
            )(this)
        }
        item {
            OutlinedButton(onClick = onHistoryOpen, modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
                Text("Historial de pagos", color = Color(0xFF0F172A))
            }
        }
    }

    // A missing or unparsable valor_cuota gives 0. Then the pay total reads zero, and
    // AbonoConfirmButton skips its preview step.
    val cuotaValue = CurrencyUtils.parseFlexibleNumber(data.valor_cuota) ?: 0.0
    if (showConfirmDialog.value) {
        // A copy of the ticks, so the count, the shown total and the ids sent all match. For
        // example, 3 ticked cuotas with valor_cuota "50" give a total formatted from 150.
        val ids = selectedCuotas.toList()
        val total = CurrencyUtils.formatCurrency(cuotaValue * ids.size, sym, code)
        AlertDialog(
            onDismissRequest = { showConfirmDialog.value = false },
            title = { Text("Pagar cuotas") },
            text = {
                Column {
                    Text("Se pagaran ${ids.size} cuotas por $total.")
                    actionError.value?.let { Text(it, color = C_RED_500, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    viewModel.confirmCuotas(data.id, ids) {
                        // Inside the completion callback, the saldo text reads
                        // viewModel.loanDetail.value at that moment, not the data this screen
                        // drew. The callback then clears the ticks and closes the dialog through
                        // the caller.
                        lastWhatsappReceiptMessage.value = "Comprobante de pago: ${ids.size} cuotas por $total\n" +
                            buildWhatsappSaldoMessage(viewModel.loanDetail.value, sym, code)
                        selectedCuotas.clear()
                        showConfirmDialog.value = false
                    }
                }, enabled = !actionLoading.value, colors = ButtonDefaults.buttonColors(containerColor = C_MINT_600)) {
                    // The button is disabled while actionLoading is true, so a second tap cannot
                    // start another request.
                    ConfirmActionButtonContent(actionLoading.value)
                }
            },
            dismissButton = { TextButton(onClick = { showConfirmDialog.value = false }) { Text("Cancelar") } }
        )
    }

    if (showUndoCuotaDialog.value) {
        AlertDialog(
            onDismissRequest = { showUndoCuotaDialog.value = false },
            title = { Text("Deshacer pago de cuota") },
            text = { Text("Se desmarcara la ultima cuota pagada de este prestamo.") },
            confirmButton = {
                Button(onClick = { viewModel.undoLastPaidCuota(data.id) { showUndoCuotaDialog.value = false } }, enabled = !actionLoading.value) {
                    ConfirmActionButtonContent(actionLoading.value)
                }
            },
            dismissButton = { TextButton(onClick = { showUndoCuotaDialog.value = false }) { Text("Cancelar") } }
        )
    }

    if (showMultaDialog.value) {
        // After a new multa, the detail is reloaded here explicitly by id.
        AmountDialog("Aplicar multa", "", "", withDetail = true, onDismiss = { showMultaDialog.value = false }) { monto, detalle ->
            viewModel.addMulta(data.id, monto, detalle) {
                showMultaDialog.value = false
                viewModel.loadLoanDetail(data.id)
            }
        }
    }
    if (showMultaListDialog.value) {
        // Editing sets editingMulta, which opens the edit dialog while the list stays open behind
        // it.
        val onEdit: (MultaDto) -> Unit = { editingMulta.value = it }
        // Deletes at once with no confirmation step and an empty completion callback.
        val onDelete: (MultaDto) -> Unit = { viewModel.deleteMulta(data.id, it.id) {} }
        AlertDialog(
            onDismissRequest = { showMultaListDialog.value = false },
            title = { Text("Multas") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Drawn from the current data, so the list changes only when loanDetail is
                    // replaced.
                    val multas = data.multas_list.orEmpty()
                    if (multas.isEmpty()) Text("No hay multas registradas.")
                    multas.forEach { multa ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(multa.detalle ?: "Multa", fontSize = 12.sp)
                                Text(CurrencyUtils.formatCurrency(CurrencyUtils.parseFlexibleNumber(multa.monto) ?: 0.0, sym, code), fontWeight = FontWeight.Bold)
                            }
                            IconButton(onClick = MultaEditAction(onEdit, multa)) { Icon(Icons.Default.Edit, contentDescription = "Editar multa") }
                            IconButton(onClick = MultaDeleteAction(onDelete, multa)) { Icon(Icons.Default.Delete, contentDescription = "Eliminar multa", tint = C_RED_500) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showMultaListDialog.value = false }) { Text("Cerrar") } }
        )
    }
    // Pre-filled with the raw monto text. Cancelling or a completed save clears editingMulta and
    // closes the dialog.
    editingMulta.value?.let { multa ->
        AmountDialog("Editar multa", multa.monto.orEmpty(), multa.detalle.orEmpty(), withDetail = true, onDismiss = { editingMulta.value = null }) { monto, detalle ->
            viewModel.editMulta(data.id, multa.id, monto, detalle) { editingMulta.value = null }
        }
    }

    if (showAbonoDialog.value) {
        // Remembered inside the if, so this state is dropped when the dialog closes and every
        // reopening starts blank.
        val monto = remember { mutableStateOf("") }
        val confirmationMessage = remember { mutableStateOf<String?>(null) }
        val errorMessage = remember { mutableStateOf<String?>(null) }
        val calculatedMonto = remember { mutableDoubleStateOf(0.0) }
        // A missing or unparsable deuda gives a maxAmount of 0. Any positive entry then shows the
        // exceed error with 0.00.
        AlertDialog(
            onDismissRequest = { showAbonoDialog.value = false },
            title = { Text("Agregar abono") },
            text = {
                Column {
                    OutlinedTextField(
                        value = monto.value,
                        onValueChange = { monto.value = it; errorMessage.value = null },
                        label = { Text("Valor del abono") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    confirmationMessage.value?.let { Text(it, color = C_MINT_700, fontSize = 13.sp) }
                    errorMessage.value?.let { Text(it, color = C_RED_500, fontSize = 12.sp) }
                    // View model errors from the last action show below the local messages.
                    actionError.value?.let { Text(it, color = C_RED_500, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                AbonoConfirmButton(
                    maxAmount = CurrencyUtils.parseFlexibleNumber(data.deuda) ?: 0.0,
                    valorCuota = cuotaValue,
                    onConfirm = { valor -> viewModel.addAbono(data.id, valor) { showAbonoDialog.value = false } },
                    loading = actionLoading.value,
                    confirmationMessage = confirmationMessage,
                    monto = monto,
                    errorMessage = errorMessage,
                    calculatedMonto = calculatedMonto,
                ).Content()
            },
            dismissButton = { TextButton(onClick = { showAbonoDialog.value = false }) { Text("Cancelar") } }
        )
    }
    if (showAbonoHistoryDialog.value) {
        // Deleting an abono happens at once, while editing sets editingAbono and opens the edit
        // dialog on top.
        AlertDialog(
            onDismissRequest = { showAbonoHistoryDialog.value = false },
            title = { Text("Historial de abonos") },
            text = {
                AbonoHistoryDialogContent(
                    data.abonos_list.orEmpty(), sym, code,
                    onEdit = { editingAbono.value = it },
                    onDelete = { viewModel.deleteAbono(data.id, it.id) {} },
                )()
            },
            confirmButton = { TextButton(onClick = { showAbonoHistoryDialog.value = false }) { Text("Cerrar") } }
        )
    }
    // Uses AmountDialog without a detail field, and the detail it returns is ignored.
    editingAbono.value?.let { abono ->
        AmountDialog("Editar abono", abono.monto.orEmpty(), "", withDetail = false, onDismiss = { editingAbono.value = null }) { monto, _ ->
            viewModel.editAbono(data.id, abono.id, monto) { editingAbono.value = null }
        }
    }
}

/** The loan's cuotas as numbered boxes: paid ones green, ticked ones dark; a tap ticks or unticks an unpaid one. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CuotaGrid(cuotas: List<CuotaDto>, selectedCuotas: SnapshotStateList<Int>) {
    // Boxes wrap onto new lines as the width fills.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Estado is compared ignoring case, and "pagado" or "cancelado" count as paid; a null
        // estado counts as unpaid.
        cuotas.forEachIndexed { index, cuota ->
            val paid = cuota.estado.equals("pagado", true) || cuota.estado.equals("cancelado", true)
            val selected = cuota.id in selectedCuotas
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(
                        when {
                            // Paid is checked before selected, so a paid cuota is always green and
                            // cannot be tapped.
                            paid -> C_MINT_500
                            selected -> Color(0xFF0F172A)
                            else -> Color.White
                        },
                        RoundedCornerShape(10.dp)
                    )
                    .clickable(enabled = !paid) { if (selected) selectedCuotas.remove(cuota.id) else selectedCuotas.add(cuota.id) },
                contentAlignment = Alignment.Center
            ) {
                // A missing numero_cuota falls back to the position, so the third box shows "3".
                Text("${cuota.numero_cuota ?: index + 1}", color = if (paid || selected) Color.White else Color(0xFF0F172A), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Amount (and optional detail) entry used to apply and edit multas and to edit abonos. */
@Composable
private fun AmountDialog(
    title: String,
    initialMonto: String,
    initialDetalle: String,
    withDetail: Boolean,
    onDismiss: () -> Unit,
    onSave: (Double, String) -> Unit,
) {
    // remember has no keys, so the initial values are read only when the dialog enters
    // composition. The callers compose it only while it is open.
    var monto by remember { mutableStateOf(initialMonto) }
    var detalle by remember { mutableStateOf(initialDetalle) }
    // Recomputed on each keystroke. Guardar is enabled only above zero, so text that parses to 0
    // or less cannot be saved.
    val valor = CurrencyUtils.parseFlexibleNumber(monto) ?: 0.0
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = monto,
                    onValueChange = { monto = it },
                    label = { Text("Valor") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // Without a detail field, detalle stays initialDetalle and is still passed to
                // onSave.
                if (withDetail) OutlinedTextField(value = detalle, onValueChange = { detalle = it }, label = { Text("Detalle") })
            }
        },
        confirmButton = { Button(onClick = { onSave(valor, detalle) }, enabled = valor > 0) { Text("Guardar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

/** Payment history of the open loan (isHistoryVisible): paid cuotas and abonos, newest first. */
@Composable
fun PaymentHistoryScreen(viewModel: ClientsViewModel, onClose: () -> Unit) {
    val detail by viewModel.loanDetail.collectAsState()
    val currencySymbol by viewModel.currencySymbol.collectAsState()
    val currencyCode by viewModel.currencyCode.collectAsState()
    // Always enabled while this screen is shown, so back always closes it.
    BackHandler(onBack = onClose)
    // Rebuilt only when detail changes. A null detail yields an empty list.
    val items = remember(detail) { paymentHistoryOf(detail) }
    val itemContent = PaymentHistoryItemContent(items, currencySymbol, currencyCode)
    Surface(modifier = Modifier.fillMaxSize(), color = C_SOFT_BG) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                BackButton(onClose)()
                Text("Historial de pagos", color = Color(0xFF0F172A), fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
            if (items.isEmpty()) Text("No hay pagos registrados.", color = C_SOFT_GRAY, modifier = Modifier.padding(16.dp))
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // No keys are given, so rows are identified by position.
                items(count = items.size) { index -> itemContent(this, index) }
            }
        }
    }
}

private fun paymentHistoryOf(detail: PrestamoDetalleData?): List<PaymentHistoryItem> {
    if (detail == null) return emptyList()
    // Only "pagado" counts here, not "cancelado", unlike the grid.
    val cuotas = detail.cuotas_list.orEmpty()
        // A cuota that an abono filled is paid with no money of its own (monto_pagado 0): the
        // abono lists that money, so the cuota is not listed again.
        .filter { it.estado.equals("pagado", true) && CurrencyUtils.parseFlexibleNumber(it.monto_pagado) != 0.0 }
        .map { PaymentHistoryItem("Cuota ${it.numero_cuota ?: ""}".trim(), it.monto_pagado ?: detail.valor_cuota, it.fecha_pago) }
    // Every abono is listed, whatever its amount.
    val abonos = detail.abonos_list.orEmpty().map { PaymentHistoryItem("Abono", it.monto, it.fecha_registro) }
    // Dates are sorted as raw text, so newest-first holds only when text order matches time order,
    // as with year-month-day strings. Missing dates become empty and sort last.
    return (cuotas + abonos).sortedByDescending { it.fechaRaw.orEmpty() }
}
