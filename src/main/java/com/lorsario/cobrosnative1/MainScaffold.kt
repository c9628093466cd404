/*
 * Lays out the logged-in app: a Scaffold with the bottom bar composes one screen for the selected
 * BottomTab, and the overlays are composed after it in a fixed order. That order is client panel
 * and search, accounts drawer with payment history, route order, system status and the logout
 * dialog. No state is held here; every flag and value comes in from the caller and every change
 * goes back out through a callback. Lists come from ClientsViewModel's flows. showOnMap ties a
 * client panel to the HOME map by setting the camera position, switching to HOME if needed and
 * calling onMapPanelBack.
 */
package com.lorsario.cobrosnative1

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.model.ResultItem
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.ui.clients.ClientAccountsDrawer
import com.lorsario.cobrosnative1.ui.clients.ClientDetailPanel
import com.lorsario.cobrosnative1.ui.clients.ClientSearchOverlay
import com.lorsario.cobrosnative1.ui.clients.ClientsScreen
import com.lorsario.cobrosnative1.ui.clients.ClientsViewModel
import com.lorsario.cobrosnative1.ui.clients.MapClientFilter
import com.lorsario.cobrosnative1.ui.clients.PaymentHistoryScreen
import com.lorsario.cobrosnative1.ui.clients.RouteOrderScreen
import com.lorsario.cobrosnative1.ui.components.BottomNavBar
import com.lorsario.cobrosnative1.ui.home.HomeScreen
import com.lorsario.cobrosnative1.ui.profile.ProfileScreen
import com.lorsario.cobrosnative1.ui.results.ResultsScreen
import com.lorsario.cobrosnative1.ui.status.SystemStatusScreen

/**
 * The logged-in app: the bottom bar, one screen per tab and the overlays over them. The state
 * lives in MainActivityOnCreateContent and comes in through these parameters. Parameters that no
 * screen here uses yet (stats, ticket, report, collecting, the phone, pin, slider, card and offset
 * values) are taken and left alone.
 */
@Composable
fun MainScaffold(
    selectedTab: BottomTab,
    onTabSelected: (BottomTab) -> Unit,
    viewModel: ClientsViewModel,
    clientsRepository: ClientsRepository,
    tokenStore: TokenStore,
    selectedClient: ClienteDto?,
    isDetailVisible: Boolean,
    isSearchOpen: Boolean,
    isDrawerOpen: Boolean,
    isConfirmVisible: Boolean,
    isHistoryVisible: Boolean,
    onClientSelected: (ClienteDto) -> Unit,
    onMapPanelBack: () -> Unit,
    onClosePanel: () -> Unit,
    onDetailDismiss: () -> Unit,
    onSearchOpen: () -> Unit,
    onClientFromSearch: (ClienteDto) -> Unit,
    pendingClientId: Int?,
    onConfirmOpen: () -> Unit,
    onConfirmClose: () -> Unit,
    onHistoryOpen: () -> Unit,
    onHistoryClose: () -> Unit,
    isCollectingVisible: Boolean,
    onCollectingOpen: () -> Unit,
    onCollectingClose: () -> Unit,
    accountClientId: Int?,
    onPendingIdChange: (Int?) -> Unit,
    onPendingClear: () -> Unit,
    onLogout: () -> Unit,
    onStatsOpen: () -> Unit,
    isStatsVisible: Boolean,
    onTicketOpen: () -> Unit,
    isTicketVisible: Boolean,
    isMapFollowing: Boolean,
    isSettingsVisible: Boolean,
    onSettingsOpen: () -> Unit,
    onSettingsClose: () -> Unit,
    isReportVisible: Boolean,
    onReportOpen: () -> Unit,
    onReportClose: () -> Unit,
    isLogoutVisible: Boolean,
    onLogoutOpen: () -> Unit,
    onLogoutClose: () -> Unit,
    isRouteVisible: Boolean,
    onRouteOpen: () -> Unit,
    onRouteClose: () -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    mapOffsetX: Int,
    mapOffsetY: Int,
    onMapOffsetChange: (Int, Int) -> Unit,
    phoneNumber: String,
    onPhoneChange: (String) -> Unit,
    cardWidth: Int,
    cardHeight: Int,
    onCardSizeChange: (Int, Int) -> Unit,
    pinCode: String,
    onPinChange: (String) -> Unit,
    sliderStart: Int,
    sliderEnd: Int,
    onSliderChange: (Int, Int) -> Unit,
    clientFilter: MapClientFilter,
    onFilterChange: (MapClientFilter) -> Unit,
    refreshCount: Int,
    onMapFollowOff: () -> Unit,
    onMapPositionChange: (Double, Double, Float, Float) -> Unit,
    initialLat: Double?,
    initialLng: Double?,
    initialZoom: Float?,
    initialBearing: Float?,
    originLat: Double?,
    originLng: Double?,
    routeClient: ClienteDto?,
    onRouteReset: () -> Unit,
    showResult: Boolean,
    historyTab: Int,
    lastResult: ResultItem?,
    onResultReceived: (ResultItem) -> Unit,
    onResultDismiss: () -> Unit,
    historyScrollIndex: Int,
    historyScrollOffset: Int,
    onHistoryPositionChange: (Int, Int, Int) -> Unit,
) {
    // A client panel's "Ver en mapa": the HOME map centred on the client, in its DETAIL view.
    val showOnMap: (ClienteDto) -> Unit = { c ->
        if (c.lat != null && c.lng != null) onMapPositionChange(c.lat, c.lng, 16.5f, 0f)
        if (selectedTab != BottomTab.HOME) onTabSelected(BottomTab.HOME)
        onMapPanelBack()
    }
    // The padding Scaffold passes in keeps each tab's content clear of the bottom bar.
    Scaffold(
        containerColor = Color(0xFFF8FAFC),
        bottomBar = { BottomNavBar(selectedTab = selectedTab, onTabSelected = onTabSelected) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Only the selected tab is composed, so remembered state inside the other tabs is
            // dropped on a switch; values that must survive it, such as the map camera and the
            // history scroll position, come in as parameters.
            when (selectedTab) {
                BottomTab.HOME -> {
                    // Each branch collects the flows it needs only while its tab is shown.
                    val clients by viewModel.clients.collectAsState()
                    val attendedToday by viewModel.clientsAttendedToday.collectAsState()
                    // The map reports its camera through onMapPositionChange and gets it back as
                    // initialLat to initialBearing; onShowList opens the route order overlay.
                    HomeScreen(
                        clients = clients,
                        attendedToday = attendedToday,
                        isDetailVisible = isDetailVisible,
                        onMapPanelBack = onMapPanelBack,
                        onShowList = onRouteOpen,
                        clientFilter = clientFilter,
                        onFilterChange = onFilterChange,
                        refreshCount = refreshCount,
                        isMapFollowing = isMapFollowing,
                        onMapFollowOff = onMapFollowOff,
                        onMapPositionChange = onMapPositionChange,
                        initialLat = initialLat,
                        initialLng = initialLng,
                        initialZoom = initialZoom,
                        initialBearing = initialBearing,
                        originLat = originLat,
                        originLng = originLng,
                        routeClient = routeClient,
                        onClientSelected = onClientSelected,
                    )
                }

                // Search text lives in the caller, so it is still there after leaving the tab and
                // returning.
                BottomTab.CLIENTS -> {
                    // CLIENTS tab
                    ClientsScreen(
                        viewModel = viewModel,
                        tokenStore = tokenStore,
                        searchQuery = searchQuery,
                        onSearchQueryChange = onSearchQueryChange,
                        onClientSelected = onClientSelected,
                        onSearchOpen = onSearchOpen,
                    )
                }

                // ResultsScreen reports the client to open through onPendingIdChange and keeps its
                // tab and scroll position through the caller's historyTab and
                // onHistoryPositionChange.
                BottomTab.GRAPH -> {
                    // GRAPH tab and results history dialog
                    ResultsScreen(
                        viewModel = viewModel,
                        repository = clientsRepository,
                        showResult = showResult,
                        lastResult = lastResult,
                        savedTab = historyTab,
                        restoreIndex = historyScrollIndex,
                        restoreOffset = historyScrollOffset,
                        onResultReceived = onResultReceived,
                        onResultDismiss = onResultDismiss,
                        onHistoryPositionChange = onHistoryPositionChange,
                        onPendingIdChange = onPendingIdChange,
                        onClientOpen = onClientFromSearch,
                    )
                    // The client opened from "No Pagados"; closing its panel reopens the history.
                    val clients by viewModel.clients.collectAsState()
                    // pendingClientId is matched against the current client list; a null id, or
                    // one not in the list, shows no panel. This panel closes through
                    // onPendingClear, not onClosePanel.
                    clients.firstOrNull { it.id == pendingClientId }?.let { pending ->
                        ClientDetailPanel(
                            viewModel = viewModel,
                            tokenStore = tokenStore,
                            cliente = pending,
                            onClosePanel = onPendingClear,
                            onShowMap = { showOnMap(pending) },
                            onViewAccounts = onClientFromSearch,
                        )
                    }
                }

                BottomTab.PROFILE -> {
                    // Starts as an empty string until the store emits, and ifEmpty turns that into
                    // null for ProfileScreen.
                    val name by tokenStore.userNameFlow.collectAsState(initial = "")
                    // Read once for each tokenStore key; the sid stays null until the suspend read
                    // finishes.
                    val sid by produceState<String?>(null, tokenStore) { value = tokenStore.getSid() }
                    val results by viewModel.results.collectAsState()
                    // Logout here only opens the confirmation dialog below; the real logout
                    // happens in its confirm button.
                    ProfileScreen(
                        name = name.ifEmpty { null },
                        repository = clientsRepository,
                        sid = sid,
                        data = results,
                        onBack = { onTabSelected(BottomTab.HOME) },
                        onLogout = onLogoutOpen,
                        onViewLogs = onSettingsOpen,
                    )
                }
            }
        }
    }

    // Overlays, over whichever tab is shown.

    run {
        // selected client panel / search overlay
        // The panel steps aside while the map shows the DETAIL view (onMapPanelBack) and comes back
        // when that view is dismissed.
        if (selectedClient != null && !isDetailVisible) {
            // The panel's "Ver cuentas" goes through onClientFromSearch, the same path the search
            // overlay uses.
            ClientDetailPanel(
                viewModel = viewModel,
                tokenStore = tokenStore,
                cliente = selectedClient,
                onClosePanel = onClosePanel,
                onShowMap = { showOnMap(selectedClient) },
                onViewAccounts = onClientFromSearch,
            )
        }
        // The search overlay closes through onClosePanel, the same callback as the client panel.
        if (isSearchOpen) {
            val clients by viewModel.clients.collectAsState()
            ClientSearchOverlay(clients = clients, onClientFromSearch = onClientFromSearch, onClose = onClosePanel)
        }
    }

    run {
        // accounts drawer (isDrawerOpen, accountClientId), confirm, payment history
        if (isDrawerOpen && accountClientId != null) {
            // Starts at -1, so the drawer is given -1 until the stored cobro id has been read.
            val cobroId by produceState(-1, tokenStore) { value = tokenStore.getCobroId() }
            // Shown only when the drawer flag and a client id both hold; a null id keeps it closed
            // even with isDrawerOpen true.
            ClientAccountsDrawer(
                viewModel = viewModel,
                clientId = accountClientId,
                cobroId = cobroId,
                isConfirmVisible = isConfirmVisible,
                onConfirmOpen = onConfirmOpen,
                onConfirmClose = onConfirmClose,
                onHistoryOpen = onHistoryOpen,
                onClose = onClosePanel,
            )
            // Nested under the drawer condition, so closing the drawer hides the payment history
            // too, whatever isHistoryVisible says.
            if (isHistoryVisible) PaymentHistoryScreen(viewModel, onHistoryClose)
        }
    }

    run {
        // route screen (isRouteVisible)
        // Only the screen itself closes it; a tapped client is selected and shown in its panel.
        if (isRouteVisible) {
            // A tapped client is selected first and then the route screen closes, leaving the
            // client panel block above to show it.
            RouteOrderScreen(
                viewModel = viewModel,
                onClientClick = { onClientSelected(it); onRouteClose() },
                onBack = onRouteClose,
            )
        }
    }

    run {
        // settings / system status (onViewLogs)
        if (isSettingsVisible) {
            // viewModel() stores one SystemStatusViewModel per owner, so reopening the screen
            // reuses it; the factory is called only when none exists yet.
            SystemStatusScreen(
                viewModel = androidx.lifecycle.viewmodel.compose.viewModel(factory = SystemStatusViewModelFactory(clientsRepository)),
                onBack = onSettingsClose,
            )
        }
    }

    if (isLogoutVisible) {
        // A tap outside the dialog or the back button acts like Cancel, only closing the dialog.
        AlertDialog(
            onDismissRequest = onLogoutClose,
            title = { Text("Cerrar sesión") },
            text = { Text("¿Seguro que quieres salir? Tendrás que iniciar sesión de nuevo.") },
            confirmButton = {
                // The flag lives outside the logged-in state, so it is closed before logging out.
                TextButton(onClick = { onLogoutClose(); onLogout() }) { Text("Sí, salir", color = Color(0xFFB91C1C)) }
            },
            dismissButton = { TextButton(onClick = onLogoutClose) { Text("Cancelar") } }
        )
    }
}
