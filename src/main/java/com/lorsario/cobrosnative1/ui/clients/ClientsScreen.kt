/*
 * Shows the client tab and its states, and swaps the whole screen for AddClientScreen while
 * showAddClient is set. Data comes from the view model's clients, error and isLoading flows. The
 * list is narrowed by the local loan filter and by the caller's searchQuery, and then
 * ClientsScreenSurface draws it. On entry, a one-time effect starts sync and sets
 * hasLoadedOnceState once loading turns false. matchesClientQuery is shared by the tab list and by
 * ClientSearchOverlay, which keeps a query of its own.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlinx.coroutines.flow.first

/**
 * The CLIENTS tab: the client list under a bar titled by FilterTitle, with the search overlay's
 * button and the new-client form. MainActivityOnCreateContent has no flag for that form, so this
 * screen holds it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientsScreen(
    viewModel: ClientsViewModel,
    tokenStore: TokenStore,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onClientSelected: (ClienteDto) -> Unit,
    onSearchOpen: () -> Unit,
) {
    // Nothing in the app sets the delinquent or pending-today filters, so the list shows them off.
    val filterDelinquent = false
    // These are plain constants, not state, so FilterTitle and ClientsScreenSurface always receive
    // false for both.
    val filterPendingToday = false
    // rememberSaveable keeps the form open across configuration changes and process recreation.
    var showAddClient by rememberSaveable { mutableStateOf(false) }
    if (showAddClient) {
        // cobroId starts at -1 and AddClientScreen is composed with that value until getCobroId
        // returns inside the producer coroutine, which then recomposes it with the stored id.
        val cobroId by produceState(-1) { value = tokenStore.getCobroId() }
        AddClientScreen(viewModel = viewModel, onBack = { showAddClient = false }, cobroId = cobroId)
        // The early return means the list, its states and the LaunchedEffect below are not
        // composed while the form is shown. Closing the form composes them again, so the effect
        // runs again and sync is called again.
        return
    }
    val clients by viewModel.clients.collectAsState()
    val loanFilterState = rememberSaveable { mutableStateOf(ClientLoanFilter.TODOS) }
    val errorState = viewModel.error.collectAsState()
    val loadingState = viewModel.isLoading.collectAsState()
    // This flag is false until the first sync has finished loading. It lets the surface tell the
    // first load apart from later reloads.
    val hasLoadedOnceState = rememberSaveable { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Keyed on Unit, so the effect runs once each time this part enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.sync()
        // This suspends until isLoading emits false. If it is already false when collected, first
        // returns at once and the flag is set straight away.
        viewModel.isLoading.first { !it }
        hasLoadedOnceState.value = true
    }
    // This is recomputed only when the client list, the query or the selected loan filter changes.
    // A client must pass both the loan filter and the text match.
    val displayClients = remember(clients, searchQuery, loanFilterState.value) {
        clients.filter { c ->
            when (loanFilterState.value) {
                ClientLoanFilter.TODOS -> true
                ClientLoanFilter.CON_PRESTAMO_ACTIVO -> c.has_active_loan
                ClientLoanFilter.SIN_PRESTAMO_ACTIVO -> !c.has_active_loan
            } && matchesClientQuery(c, searchQuery)
        }
    }
    // The top bar's search icon opens the overlay through onSearchOpen, and the add icon sets
    // showAddClient, which takes over the screen on the next recomposition.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { FilterTitle(filterDelinquent, filterPendingToday)() },
                actions = {
                    IconButton(onClick = onSearchOpen) { Icon(Icons.Filled.Search, "Buscar cuentas") }
                    IconButton(onClick = { showAddClient = true }) { Icon(Icons.Filled.Add, "Nuevo cliente") }
                }
            )
        }
    ) { paddingValues ->
        ClientsScreenSurface(
            paddingValues = paddingValues,
            searchQuery = searchQuery,
            onSearchQueryChange = onSearchQueryChange,
            filterDelinquent = filterDelinquent,
            filterPendingToday = filterPendingToday,
            displayClients = displayClients,
            listState = listState,
            onClientClick = onClientSelected,
            loanFilterState = loanFilterState,
            errorState = errorState,
            loadingState = loadingState,
            hasLoadedOnceState = hasLoadedOnceState,
            onRetry = viewModel::sync,
        )
    }
}

/** Name, surname, ID number or phone holding the query, ignoring case; a blank query matches all. */
internal fun matchesClientQuery(c: ClienteDto, query: String): Boolean {
    // Trimming makes a query of only spaces count as empty, so it matches every client.
    val q = query.trim()
    // The business name is checked as well, and so are the first name and surname joined by a
    // space. For example, for nombre "Ana" and apellido "Ruiz", the query "ana ruiz" matches the
    // joined "Ana Ruiz". A null surname leaves a trailing space, which does not affect
    // containment, and null fields are dropped before matching.
    return q.isEmpty() || listOfNotNull("${c.nombre} ${c.apellido.orEmpty()}", c.cedula, c.telefono, c.negocio)
        .any { it.contains(q, ignoreCase = true) }
}

/**
 * The search overlay (isSearchOpen): a client picked here goes to onClientFromSearch, which opens
 * that client's accounts.
 */
@Composable
fun ClientSearchOverlay(
    clients: List<ClienteDto>,
    onClientFromSearch: (ClienteDto) -> Unit,
    onClose: () -> Unit,
) {
    // This query is separate from the tab's searchQuery, so typing here never changes the main
    // list's filter.
    var query by rememberSaveable { mutableStateOf("") }
    // Filtered again only when the clients or the query change.
    val results = remember(clients, query) { clients.filter { matchesClientQuery(it, query) } }
    Surface(Modifier.fillMaxSize(), color = Color(0xFFF3F4F6)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Buscar cliente") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // Closing goes through onClose only, and the typed query stays in this saveable
                // state.
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Cerrar busqueda") }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by client id, so each row keeps its identity when the results
                // shrink or reorder as the query changes.
                items(
                    count = results.size,
                    key = ItemsIndexedKey({ _, c -> (c as ClienteDto).id }, results),
                    contentType = ItemsIndexedContentType(results)
                ) { index ->
                    val c = results[index]
                    ClientItem(c, ClientClickAction(onClientFromSearch, c))
                }
            }
        }
    }
}

/**
 * Lazily lists clients keyed by id. The caller owns listState, so the scroll position survives
 * while this list leaves and re-enters composition.
 */
@Composable
internal fun ClientList(clients: List<ClienteDto>, listState: LazyListState, onClientClick: (ClienteDto) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        items(
            count = clients.size,
            key = ItemKeyFunction({ it.id }, clients),
            contentType = ItemContentTypeFunction(ItemsNullContentType, clients),
            itemContent = ClientItemContent(clients, onClientClick)
        )
    }
}

/** One client row: paid-today dot, name, business or address, and a red tag when overdue. */
@Composable
internal fun ClientItem(dto: ClienteDto, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = Color.White
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            PaidStatusDot(dto)()
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text("${dto.nombre} ${dto.apellido.orEmpty()}".trim(), color = C_DARK_TEXT, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The business is preferred when it is not blank; otherwise the address is used,
                // and when both are empty no second line is drawn.
                val detail = dto.negocio?.takeIf { it.isNotBlank() } ?: dto.direccion.orEmpty()
                if (detail.isNotBlank()) Text(detail, color = C_SOFT_GRAY, fontSize = 13.sp)
            }
            // A null atraso_count counts as 0, and the red tag appears only for a positive count,
            // e.g. 3 gives "Atraso 3".
            val atraso = dto.atraso_count ?: 0
            if (atraso > 0) ClientItemLabel("Atraso $atraso")()
        }
    }
}

/**
 * Centers a single spinner over all the available space.
 */
@Composable
internal fun LoadingState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = C_MINT_600) }
}

/**
 * Shows the message in red with a "Reintentar" button that calls onRetry. Nothing here clears the
 * message; it stays until the caller stops showing this state.
 */
@Composable
internal fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = C_RED_700, fontSize = 14.sp)
        Button(onClick = onRetry, modifier = Modifier.padding(top = 12.dp)) { Text("Reintentar") }
    }
}

/**
 * Uses the blank check to choose between "No hay clientes" and a no-results line that quotes the
 * raw query.
 */
@Composable
internal fun EmptyClientsState(searchQuery: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(
            if (searchQuery.isBlank()) "No hay clientes" else "Sin resultados para \"$searchQuery\"",
            color = C_SOFT_GRAY,
            fontSize = 14.sp
        )
    }
}

/** Legend of the row dots, that tell collected today from still to collect. */
@Composable
internal fun CollectionsFilterBanner() {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each dot is an 8dp circle. The second one gets an extra 8dp start padding so the two
        // dot-label pairs sit farther apart than the 6dp row spacing.
        Box(Modifier.size(8.dp).background(C_MINT_600, CircleShape))
        Text("Pagó hoy", color = C_SOFT_GRAY, fontSize = 12.sp)
        Box(Modifier.padding(start = 8.dp).size(8.dp).background(C_RED_500, CircleShape))
        Text("Pendiente", color = C_SOFT_GRAY, fontSize = 12.sp)
    }
}
