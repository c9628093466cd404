/*
 * Shows the route-order editor. The view model's clients are arranged by the saved order into a
 * local list, which row drags rewrite and "Guardar orden" sends back as ids. The search field only
 * narrows what is drawn: the local list keeps every client in order, and the save uses it whole. A
 * flag swaps the body for the manual-route list, and back clears that flag before leaving the
 * screen.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.inRouteOrder
import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * Used both as the gap between rows and in the swap threshold, so the two stay in step only while
 * both read this value.
 */
private val ROUTE_ROW_SPACING = 8.dp

/**
 * The route screen (MainScaffold's isRouteVisible): the clients in the saved route order, moved by
 * dragging their handle and kept with "Guardar orden"; "Ver ruta" shows the manual-route list in
 * that order. A tap on a client hands it to onClientClick; onBack closes the screen.
 */
@Composable
fun RouteOrderScreen(
    viewModel: ClientsViewModel,
    onClientClick: (ClienteDto) -> Unit,
    onBack: () -> Unit
) {
    val clients by viewModel.clients.collectAsState()
    val customRouteOrder by viewModel.customRouteOrder.collectAsState()
    val manualRouteClients by viewModel.manualRouteClients.collectAsState()
    // Keyed on the view model, so the saved order is requested once per view model rather than on
    // every recomposition.
    LaunchedEffect(viewModel) { viewModel.loadCustomRouteOrder() }

    // Clients in the saved order; those not in it keep their list order after the saved ones.
    val localClients = remember { mutableStateOf<List<ClienteDto>>(emptyList()) }
    // Runs again whenever the clients or the saved order change, and its result replaces the local
    // list, so any moves not yet saved are dropped at that point.
    LaunchedEffect(clients, customRouteOrder) {
        localClients.value = clients.inRouteOrder(customRouteOrder)
    }
    val searchQuery = remember { mutableStateOf("") }
    val searchActive = searchQuery.value.isNotBlank()
    // Rebuilt on each recomposition from the full local list; row indexes in the list below refer
    // to this filtered list, not to localClients.
    val items = localClients.value.filter { matchesClientQuery(it, searchQuery.value) }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Pixel distance a drag must pass before rows swap: a 64 dp card plus 8 dp spacing is 72 dp,
    // which at density 2.5 is 180 px.
    val itemSwapThresholdPx = with(LocalDensity.current) { (ROUTE_CARD_HEIGHT + ROUTE_ROW_SPACING).toPx() }
    val draggingClientId = remember { mutableStateOf<Int?>(null) }
    val draggingOffset = remember { mutableStateOf(0f) }
    val saveResult = remember { mutableStateOf<ResultadoAccionCobro?>(null) }
    // True while a save is in flight. It disables the save button, so a second tap cannot start
    // another save before the callback returns.
    val saving = remember { mutableStateOf(false) }
    val showManualRoute = remember { mutableStateOf(false) }
    // Back leaves the manual-route list first, then the screen (the activity's back leaves it open).
    val goBack = { if (showManualRoute.value) showManualRoute.value = false else onBack() }
    // Uses the same goBack as the header icon, so system back and the icon behave alike.
    BackHandler(onBack = goBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(C_SOFT_BG)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ManualRouteBackIcon(onBack = goBack)
            Text(
                if (showManualRoute.value) "Ruta manual" else "Orden de ruta",
                modifier = Modifier.weight(1f),
                color = C_DARK_TEXT,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Surface(shape = CircleShape, color = C_MINT_600.copy(alpha = 0.12f)) {
                // Given the full local list rather than the filtered items.
                ClientCountLabel(localClients)()
            }
        }
        // In manual-route mode only the header and this list are drawn; return@Column skips the
        // search field, the route list and the buttons.
        if (showManualRoute.value) {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(ROUTE_ROW_SPACING)
            ) {
                // Keys are client ids, which must be unique within the list, since LazyColumn
                // rejects duplicate keys.
                items(manualRouteClients.size, key = { manualRouteClients[it].id }) { index ->
                    ManualRouteItemContent(manualRouteClients, onClientClick, index)
                }
            }
            return@Column
        }
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar cliente") },
            trailingIcon = { SearchClearButton(searchQuery)() },
            shape = RoundedCornerShape(14.dp),
            singleLine = true
        )
        // The last save outcome stays on screen until it is replaced; saveResult is also handed to
        // every row.
        saveResult.value?.let { result ->
            Text(
                result.mensaje,
                color = if (result.esError) C_RED_700 else C_MINT_700,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(ROUTE_ROW_SPACING),
            contentPadding = PaddingValues(vertical = 4.dp)
        ) {
            // Keying rows by id keeps each row's state attached to its client when the order
            // changes. Every row receives the shared drag state, list state, scope and threshold
            // together.
            items(items.size, key = { items[it].id }) { index ->
                RouteOrderItemContent(
                    items, searchActive, onClientClick, localClients, listState, coroutineScope,
                    itemSwapThresholdPx, draggingClientId, draggingOffset, saveResult, index
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The flag is set in the same click as the fetch, so the list first shows the current
            // manualRouteClients value until the flow emits a new one.
            OutlinedButton(
                onClick = {
                    viewModel.fetchManualRouteClients()
                    showManualRoute.value = true
                },
                shape = RoundedCornerShape(14.dp)
            ) { Text("Ver ruta") }
            // Saves the ids of the whole local order, not only the searched ones. The callback
            // clears saving and turns ok into a message; ok false gives an error result.
            Button(
                onClick = {
                    saving.value = true
                    viewModel.saveCustomRouteOrder(localClients.value.map { it.id }) { ok ->
                        saving.value = false
                        saveResult.value = ResultadoAccionCobro(
                            !ok, if (ok) "Orden guardado" else "No se pudo guardar el orden"
                        )
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !saving.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = C_MINT_600)
            ) { SaveButtonContent(saving)(this) }
        }
    }
}
