/*
 * Renders the results tab of the cobros app and the dialogs it opens. ResultsScreen collects the
 * view model's flows and starts a load and a sync. Once results arrive, it draws the cash card
 * through boxAndTotalsCard, then the daily and weekly ResultCards, then the new-inyección dialog
 * and the history dialog. The inyección dialog flag, the list flag and the retiro text are
 * remembered here. The history dialog is shown only while the caller passes showResult with a
 * lastResult, so the caller decides when it is open. HistoryDialogBody picks which list to draw
 * from the tab state and restores each list's scroll position once. The palette constants at the
 * top are shared with the rest of the package.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.model.PendingClientSimple
import com.lorsario.cobrosnative1.data.model.ResultItem
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.data.remote.InyeccionDto
import com.lorsario.cobrosnative1.loadFirstActiveLoan
import com.lorsario.cobrosnative1.ui.clients.ClientsViewModel
import com.lorsario.cobrosnative1.utils.CurrencyUtils
import kotlinx.coroutines.launch

// Palette of the results screen, read by every file of ui.results.
internal val C_MINT_500 = Color(0xFF34D399)
internal val C_MINT_600 = Color(0xFF10B981)
internal val C_MINT_700 = Color(0xFF059669)
internal val C_MINT_900 = Color(0xFF064E3B)
internal val C_GLASS_BG = Color.White.copy(alpha = 0.90f)
internal val C_GLASS_BORDER = Color(0xFFE2E8F0).copy(alpha = 0.85f)
internal val C_DARK_TEXT = Color(0xFF0B1220)
internal val C_SOFT_BG = Color(0xFFF8FAFC)
internal val C_SOFT_GRAY = Color(0xFF64748B)
/**
 * Private to this file, yet it reaches the history dialog as accentPending and also colors the
 * count badge of historyTabs.
 */
private val C_PENDING = Color(0xFFDC2626)

/**
 * The GRAPH tab: cash box, estimate, inyecciones and liquidation, then the day's and the week's
 * cards. A card's list icon opens the history dialog of that item (onResultReceived); the dialog
 * state and the saved (tab, index, offset) of its lists live in the caller, so that coming back
 * from a loan or a client reopens it where it was. A loan or a client chosen in the history opens
 * that client's accounts (onClientOpen), the loan's detail loaded.
 */
@Composable
fun ResultsScreen(
    viewModel: ClientsViewModel,
    repository: ClientsRepository,
    showResult: Boolean,
    lastResult: ResultItem?,
    savedTab: Int,
    restoreIndex: Int,
    restoreOffset: Int,
    onResultReceived: (ResultItem) -> Unit,
    onResultDismiss: () -> Unit,
    onHistoryPositionChange: (Int, Int, Int) -> Unit,
    onPendingIdChange: (Int) -> Unit,
    onClientOpen: (ClienteDto) -> Unit,
) {
    // Only the lens click on a pending row uses this context, handing it to loadFirstActiveLoan.
    val context = LocalContext.current
    // Work launched from the click lambdas below runs in this scope, so Compose cancels it once
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until the view model publishes results, and the column below shows only a loading
    // line until then.
    val results by viewModel.results.collectAsState()
    val inyecciones by viewModel.inyecciones.collectAsState()
    val inyeccionLoading by viewModel.inyeccionLoading.collectAsState()
    val inyeccionMessage by viewModel.inyeccionMessage.collectAsState()
    val inyeccionError by viewModel.inyeccionError.collectAsState()
    val liquidationLoading by viewModel.liquidationLoading.collectAsState()
    val liquidationMessage by viewModel.liquidationMessage.collectAsState()
    val liquidationError by viewModel.liquidationError.collectAsState()
    // Feeds both the No Pagados list and the count badge of its tab.
    val pendingToday by viewModel.pendingListForHistory.collectAsState()
    // Both selection lambdas search this list as it stood at the last recomposition, not a fresh
    // copy.
    val clients by viewModel.clients.collectAsState()
    // These three states are remembered here rather than by the caller, so they outlive
    // recompositions but are lost when the tab leaves composition.
    val showInyeccionDialog = remember { mutableStateOf(false) }
    val showInyeccionesList = remember { mutableStateOf(false) }
    val retiroText = remember { mutableStateOf("") }
    // Opening the tab pulls the cobro's data, so its figures are the server's.
    LaunchedEffect(Unit) { viewModel.loadInyecciones(); viewModel.sync() }
    // Requests the loan detail first, then asynchronously looks up the loan's cliente_id locally.
    // If no client in the current list has that id, onClientOpen is not called, although the
    // detail load was already requested.
    val onLoanSelected: (Int) -> Unit = { loanId ->
        viewModel.loadLoanDetail(loanId)
        scope.launch {
            val clientId = repository.getLocalLoanDetail(loanId)?.cliente_id
            clients.firstOrNull { it.id == clientId }?.let(onClientOpen)
        }
    }
    // The same keys the results are built with: the cedula, else the full name or the first name.
    val onClientByContextSelected: (String?, String?) -> Unit = { name, doc ->
        val d = ClientsRepository.normalizeForResults(doc)
        val n = ClientsRepository.normalizeForResults(name)
        clients.firstOrNull { c ->
            (d.isNotEmpty() && ClientsRepository.normalizeForResults(c.cedula) == d) ||
                (n.isNotEmpty() && (ClientsRepository.normalizeForResults("${c.nombre} ${c.apellido ?: ""}") == n || ClientsRepository.normalizeForResults(c.nombre) == n))
        }?.let(onClientOpen)
    }

    // Copying the delegated state into a local val lets the null check below smart-cast it, which
    // a delegated property does not allow.
    val data = results
    Column(
        modifier = Modifier.fillMaxSize().background(C_SOFT_BG).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Resultados", color = C_DARK_TEXT, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (data == null) {
            Text("Cargando resultados…", color = C_SOFT_GRAY, fontSize = 13.sp)
            // Returns only from the Column lambda, so while loading nothing after it is composed,
            // including both dialogs.
            return@Column
        }
        // The symbol and code are passed to every formatCurrency call on this screen, so all
        // amounts use one currency.
        val symbol = data.currencySymbol
        val code = data.currencyCode
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = C_GLASS_BG,
            border = BorderStroke(0.6.dp, C_GLASS_BORDER)
        ) {
            // inyeccionTotal adds up the parsed montos, and an amount that parseFlexibleNumber
            // returns null for counts as 0. For montos "200" and one it cannot read, the total is
            // 200. retiroParsed is re-parsed from retiroText on each recomposition, with an empty
            // or unreadable entry giving 0.0.
            boxAndTotalsCard(
                cajaActual = data.cajaActual,
                symbol = symbol,
                code = code,
                estimado = data.estimadoCobrar,
                inyecciones = inyecciones,
                inyeccionMessage = inyeccionMessage,
                inyeccionError = inyeccionError,
                inyeccionTotal = inyecciones.sumOf { CurrencyUtils.parseFlexibleNumber(it.monto) ?: 0.0 },
                inyeccionLoading = inyeccionLoading,
                onClearInyeccionMessages = viewModel::clearInyeccionMessages,
                showInyeccionDialog = showInyeccionDialog,
                showInyeccionesList = showInyeccionesList,
                onDeleteInyeccion = viewModel::deleteInyeccion,
                ultimaLiquidada = data.ultimaLiquidada,
                cobradoDesdeLiquidacion = data.cobradoDesdeLiquidacion,
                liquidationStatusMessage = data.liquidationMessage,
                canLiquidate = data.canLiquidate,
                paidUntil = data.paidUntil,
                trialEndsAt = data.trialEndsAt,
                liquidationLoading = liquidationLoading,
                retiroParsed = CurrencyUtils.parseFlexibleNumber(retiroText.value) ?: 0.0,
                onLiquidate = viewModel::generateLiquidation,
                liquidationMessage = liquidationMessage,
                liquidationError = liquidationError,
                retiroText = retiroText,
            )
        }
        // The daily and weekly cards differ only in title, item list and accent, and both open the
        // same history dialog through onResultReceived.
        ResultCard("HOY", data.dailySummary, C_MINT_700, symbol, code, onResultReceived)
        ResultCard("SEMANA", data.weeklySummary, Color(0xFF2563EB), symbol, code, onResultReceived)

        // The flag is set from inside the inyecciones section of the cash card, and only the
        // dismiss and save paths clear it.
        if (showInyeccionDialog.value) {
            // Saving does not close the dialog by itself. It closes only when the view model calls
            // the callback handed to addInyeccion, so the dialog stays open until then.
            InyeccionDialog(symbol, inyeccionLoading, onDismiss = { showInyeccionDialog.value = false }) { monto, detalle ->
                viewModel.addInyeccion(monto, detalle) { showInyeccionDialog.value = false }
            }
        }
        // Both conditions are needed; lastResult is a parameter, so the null check smart-casts it
        // for the dialog body.
        if (showResult && lastResult != null) {
            // The tab is seeded from the saved counter each time the dialog opens.
            val historyTab = remember(lastResult) { mutableStateOf(savedTab) }
            // Closing by tapping outside calls onResultDismiss directly, which does not store the
            // list position. Only onBeforeNavigate stores it.
            Dialog(onDismissRequest = onResultDismiss) {
                // The Cobrado Hoy tabs depend on an exact match of the label text, so any other
                // label shows the history list alone. A lens click loads the pending client's
                // first active loan in the screen scope and then goes through onLoanSelected.
                HistoryDialogContent(
                    item = lastResult,
                    isCobradoHoy = lastResult.label == "Cobrado Hoy",
                    pendingToday = pendingToday,
                    restoreIndex = restoreIndex,
                    restoreOffset = restoreOffset,
                    // Saves where the list stands and closes the dialog; the caller reopens it on
                    // the way back.
                    onBeforeNavigate = { tab, state ->
                        onHistoryPositionChange(tab, state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset)
                        onResultDismiss()
                    },
                    onPendingClientClick = onPendingIdChange,
                    onPendingLensClick = { pend -> scope.launch { loadFirstActiveLoan(repository, pend, onLoanSelected, context) } },
                    symbol = symbol,
                    code = code,
                    onLoanSelected = onLoanSelected,
                    onClientByContextSelected = onClientByContextSelected,
                    historyTab = historyTab,
                    accentPending = C_PENDING,
                    onDismiss = onResultDismiss
                )()
            }
        }
    }
}

// A summary card: title, one row per item with its list icon, and the net result below.
@Composable
private fun ResultCard(
    title: String,
    items: List<ResultItem>,
    accentColor: Color,
    symbol: String,
    code: String,
    onHistoryClick: (ResultItem) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = C_GLASS_BG,
        border = BorderStroke(0.6.dp, C_GLASS_BORDER)
    ) {
        Column(modifier = Modifier.padding(vertical = 6.dp)) {
            ResultCardTitle(title, accentColor)()
            // Rows follow the order of items, which matters because the footer treats the first
            // item as the collected one.
            items.forEach { ResultCardHistoryRow(it, onHistoryClick, accentColor, symbol, code).Content() }
            // Collected less sales and expenses: the first item is the collected one.
            val net = (items.firstOrNull()?.amount ?: 0.0) - items.drop(1).sumOf { it.amount }
            // With amounts 1,000, 200 and 50 the footer reads 750, a single item gives its own
            // amount, and an empty list gives 0.
            ResultCardFooter("Resultado: ${CurrencyUtils.formatCurrency(net, symbol, code)}").Content()
        }
    }
}

// The "estimado a cobrar" row of the cash card.
@Composable
internal fun estimadoRow(estimado: Double, symbol: String, code: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the labels all the width the amount leaves free, so the amount stays
        // flush right.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "Estimado a cobrar", color = Color(0xFF334155), fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
            Text(text = "Una cuota por préstamo activo", color = C_SOFT_GRAY, fontSize = 11.sp)
        }
        Text(text = CurrencyUtils.formatCurrency(estimado, symbol, code), color = C_MINT_700, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

// Text of the show/hide button of the inyecciones list.
@Composable
internal fun InyeccionesToggleContent(inyecciones: List<InyeccionDto>, showInyeccionesList: MutableState<Boolean>) {
    // The count appears in both states, for example "Ver (3)" and then "Ocultar (3)".
    Text(
        text = (if (showInyeccionesList.value) "Ocultar" else "Ver") + " (${inyecciones.size})",
        color = C_MINT_700,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Medium
    )
}

// Amount and detail of a new inyección; the amount must parse to more than zero.
@Composable
private fun InyeccionDialog(symbol: String, loading: Boolean, onDismiss: () -> Unit, onConfirm: (Double, String) -> Unit) {
    // The dialog leaves composition whenever its flag is false, so both fields start empty each
    // time it opens.
    val montoText = remember { mutableStateOf("") }
    val detalle = remember { mutableStateOf("") }
    // This is re-parsed on every keystroke, and anything that does not parse becomes 0, which
    // keeps Guardar disabled.
    val monto = CurrencyUtils.parseFlexibleNumber(montoText.value) ?: 0.0
    // Guardar stays off while the view model is loading, which stops a second submit while the
    // first is running.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nueva inyección") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // KeyboardType.Number only chooses the soft keyboard and does not restrict the
                // text, so validation rests on the parse above.
                OutlinedTextField(
                    value = montoText.value,
                    onValueChange = { montoText.value = it },
                    label = { Text("Monto") },
                    prefix = { Text(symbol) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // The detail is optional and is trimmed only on confirm, so an empty string can be
                // sent.
                OutlinedTextField(
                    value = detalle.value,
                    onValueChange = { detalle.value = it },
                    label = { Text("Detalle") },
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(monto, detalle.value.trim()) }, enabled = monto > 0 && !loading) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

/**
 * Header with the item and its total, the Cobrados / No Pagados tabs (only for today's collected
 * item) and the list of the selected tab. Each list gets back its saved scroll position.
 */
@Composable
internal fun HistoryDialogBody(
    item: ResultItem,
    isCobradoHoy: Boolean,
    pendingToday: List<PendingClientSimple>,
    restoreIndex: Int,
    restoreOffset: Int,
    onBeforeNavigate: (Int, LazyListState) -> Unit,
    onPendingClientClick: (Int) -> Unit,
    onPendingLensClick: (PendingClientSimple) -> Unit,
    symbol: String,
    code: String,
    onLoanSelected: (Int) -> Unit,
    onClientByContextSelected: (String?, String?) -> Unit,
    historyTab: MutableState<Int>,
    accentPending: Color,
    onDismiss: () -> Unit,
) {
    // Each tab gets its own list state, so switching tabs keeps each list's scroll independently.
    val listState = rememberLazyListState()
    val listStatePending = rememberLazyListState()
    // Keyed on Unit, so the saved index and offset are applied once when the body enters
    // composition, not on tab switches or recompositions.
    LaunchedEffect(Unit) {
        restoreListPosition(restoreIndex, restoreOffset, listState, historyTab)
        // The helper's result is invoked with the effect's CoroutineScope, so any work it starts
        // is cancelled if the dialog closes first.
        PendingScrollRestore(restoreIndex, restoreOffset, listStatePending, historyTab)(this)
    }
    Column(modifier = Modifier.padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(item.label, color = C_DARK_TEXT, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(CurrencyUtils.formatCurrency(item.amount, symbol, code), color = C_MINT_700, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            // Closing here, like dismissing the dialog, leaves the saved position unchanged.
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "Cerrar", tint = C_SOFT_GRAY) }
        }
        // Only today's collected item has a pending list, so other items show no tabs.
        if (isCobradoHoy) {
            Spacer(Modifier.height(8.dp))
            Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFF1F5F9)) { HistoryTabsContent(pendingToday, historyTab)() }
        }
        Spacer(Modifier.height(10.dp))
        // For items other than Cobrado Hoy the tab value is ignored, so a saved tab of 1 still
        // shows the history list.
        val pendingTab = isCobradoHoy && historyTab.value == 1
        val empty = if (pendingTab) pendingToday.isEmpty() else item.history.isEmpty()
        if (empty) {
            Text(if (pendingTab) "Todos los clientes han pagado" else "Sin movimientos", color = C_SOFT_GRAY, fontSize = 13.sp, modifier = Modifier.padding(vertical = 12.dp))
        } else if (pendingTab) {
            // Capped at 440 dp, so a long list scrolls within that height under the header.
            LazyColumn(state = listStatePending, modifier = Modifier.heightIn(max = 440.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are addressed by position with no key, so a restored index points to the
                // same client only if the list keeps its order.
                items(pendingToday.size) { i ->
                    PendingItemsItem(pendingToday, onBeforeNavigate, listStatePending, onPendingClientClick, onPendingLensClick, accentPending)(this, i)
                }
            }
        } else {
            LazyColumn(state = listState, modifier = Modifier.heightIn(max = 440.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The history list uses its own list state, separate from the pending list, so
                // each keeps its own saved position.
                items(item.history.size) { i ->
                    HistoryItemsItem(item.history, symbol, code, onBeforeNavigate, listState, onLoanSelected, onClientByContextSelected)(this, i)
                }
            }
        }
    }
}

// One tab pill of the history dialog, with an optional count badge.
@Composable
internal fun historyTabs(index: Int, selected: Int, label: String, badgeCount: Int?, onClick: () -> Unit) {
    // A pill counts as selected by comparing its index with the shared tab value. The caller's
    // click handler changes that value.
    val isSelected = index == selected
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(11.dp),
        color = if (isSelected) Color.White else Color.Transparent,
        shadowElevation = if (isSelected) 1.dp else 0.dp
    ) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = if (isSelected) C_DARK_TEXT else C_SOFT_GRAY, fontSize = 13.sp, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium)
            // A null or zero count hides the badge, and only a positive count shows it.
            if (badgeCount != null && badgeCount > 0) {
                Spacer(Modifier.width(6.dp))
                Surface(shape = CircleShape, color = C_PENDING) {
                    Text("$badgeCount", modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Badge of a pending client with no delay.
@Composable
internal fun OnTimeBadgeContent() {
    // Plain text with padding and no background of its own, so the caller supplies any container.
    Text(
        text = "Al día",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color(0xFFB45309),
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Bold
    )
}

// Lens of a pending row: opens the client's first active loan.
@Composable
internal fun LensIconContent() {
    // The Box centers the 16 dp icon inside whatever size the caller gives it.
    Box(contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.Search, contentDescription = "Ver préstamo", tint = C_MINT_700, modifier = Modifier.size(16.dp))
    }
}
