/*
 * Builds the whole screen as a series of gates: first every required permission, then login or
 * registration, then location permission, and only then the main scaffold. Past the gates it
 * starts a one-off sync of queued work with the server and a location refresh every 30 seconds.
 * Nearly all UI state lives here as Compose state and goes to MainScaffold as a value plus a
 * setter lambda, so child screens change it only through these callbacks. The system back button
 * and the panel-close callback use the same logic to pick the next client to visit once the
 * current one is done.
 */
package com.lorsario.cobrosnative1

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.model.ResultItem
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.ui.clients.ClientsViewModel
import com.lorsario.cobrosnative1.ui.clients.MapClientFilter
import com.lorsario.cobrosnative1.ui.login.LoginScreen
import com.lorsario.cobrosnative1.ui.login.LoginViewModel
import com.lorsario.cobrosnative1.ui.register.RegisterScreen
import com.lorsario.cobrosnative1.ui.register.RegisterViewModel
import kotlinx.coroutines.launch

/**
 * Holds the activity and database that the composable body needs, so MainActivity can hand its
 * content to a single invoke call.
 */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val database: AppDatabase,
) {
    @Composable
    operator fun invoke() {
        val context = LocalContext.current
        // Saved across activity recreation; the permission check runs only on first composition,
        // and afterwards only onAllGranted changes the flag.
        var permissionsGranted by rememberSaveable { mutableStateOf(checkAllRequiredPermissions(context)) }
        // Flags declared with plain remember are lost when the activity is recreated (for example
        // on rotation), while the rememberSaveable ones further down survive it.
        var selectedTab by remember { mutableStateOf(BottomTab.HOME) }
        var selectedClient by remember { mutableStateOf<ClienteDto?>(null) }
        var isPaymentSheetVisible by remember { mutableStateOf(false) }
        var isDetailVisible by remember { mutableStateOf(false) }
        var clientFilter by remember { mutableStateOf(MapClientFilter.TODOS) }
        // A counter bumped on filter changes and when returning from the map panel; MainScaffold
        // receives the number and can key work on it.
        var refreshCount by remember { mutableStateOf(0) }
        // mapCenterLat, mapCenterLng, mapZoom and mapBearing store the camera position; null means
        // none has been saved yet, and they are passed as the map's initial values.
        var mapCenterLat by remember { mutableStateOf<Double?>(null) }
        var mapCenterLng by remember { mutableStateOf<Double?>(null) }
        var mapZoom by remember { mutableStateOf<Float?>(null) }
        var mapBearing by remember { mutableStateOf<Float?>(null) }
        var isMapFollowing by remember { mutableStateOf(false) }
        // routeClient and originLat/originLng are always set or cleared together: the route goes
        // from the finished client's coordinates to the next client.
        var routeClient by remember { mutableStateOf<ClienteDto?>(null) }
        var originLat by remember { mutableStateOf<Double?>(null) }
        var originLng by remember { mutableStateOf<Double?>(null) }
        var isSearchOpen by remember { mutableStateOf(false) }
        var isDrawerOpen by remember { mutableStateOf(false) }
        var isConfirmVisible by remember { mutableStateOf(false) }
        var isHistoryVisible by remember { mutableStateOf(false) }
        // Non-null while a client id is pending; back and panel-close clear it before handling any
        // deeper layer.
        var pendingClientId by remember { mutableStateOf<Int?>(null) }
        var isCollectingVisible by remember { mutableStateOf(false) }
        var isSettingsVisible by remember { mutableStateOf(false) }
        var isReportVisible by remember { mutableStateOf(false) }
        var isStatsVisible by remember { mutableStateOf(false) }
        var isTicketVisible by remember { mutableStateOf(false) }
        var isLogoutVisible by remember { mutableStateOf(false) }
        var isRouteVisible by remember { mutableStateOf(false) }

        var lastResult by remember { mutableStateOf<ResultItem?>(null) }
        var showResult by rememberSaveable { mutableStateOf(false) }
        var historyTab by rememberSaveable { mutableStateOf(0) }
        var historyScrollIndex by rememberSaveable { mutableStateOf(0) }
        var historyScrollOffset by rememberSaveable { mutableStateOf(0) }
        var searchQuery by rememberSaveable { mutableStateOf("") }
        var mapOffsetX by rememberSaveable { mutableStateOf(0) }
        var mapOffsetY by rememberSaveable { mutableStateOf(0) }
        var phoneNumber by rememberSaveable { mutableStateOf("") }
        var cardWidth by rememberSaveable { mutableStateOf(0) }
        var cardHeight by rememberSaveable { mutableStateOf(0) }
        var pinCode by rememberSaveable { mutableStateOf("") }
        var sliderStart by rememberSaveable { mutableStateOf(0) }
        var sliderEnd by rememberSaveable { mutableStateOf(0) }
        // Saved so the auto-login PIN from the launch intent is offered only once, even after
        // recreation.
        var autoLoginAttempted by rememberSaveable { mutableStateOf(false) }
        var showRegister by rememberSaveable { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()
        // A single TokenStore per composition, shared by both login factories, the repository,
        // MainScaffold and logout.
        val store = remember { TokenStore(activity) }
        // The factory is used only when the view model does not exist yet; later compositions get
        // the existing instance.
        val loginViewModel = viewModel<LoginViewModel>(factory = LoginViewModelFactory(store))
        val registerViewModel = viewModel<RegisterViewModel>(factory = RegisterViewModelFactory(store))

        if (!permissionsGranted) {
            // On success it sets the flag and starts the location service in one step, so the
            // service begins as soon as the gate is passed.
            PermissionsGateAll(onAllGranted = {
                permissionsGranted = true
                activity.startLocationService()
            })
            return
        }

        // While this is false, only the register or login screen is composed; both success
        // callbacks set it to true and start the location service, and onLogout below sets it back
        // to false.
        if (!activity.isLoggedIn.value) {
            if (showRegister) {
                RegisterScreen(
                    viewModel = registerViewModel,
                    onRegisterSuccess = {
                        showRegister = false
                        activity.isLoggedIn.value = true
                        activity.startLocationService()
                    },
                    onGoToLogin = { showRegister = false }
                )
            } else {
                // Once onAutoLoginConsumed sets autoLoginAttempted, later recompositions pass
                // null, so the intent's PIN is offered at most once.
                val autoPin = if (!autoLoginAttempted) activity.intent.getStringExtra("AUTO_LOGIN_PIN") else null
                // onCreateAccount resets the login view model before switching to the register
                // screen.
                LoginScreen(
                    viewModel = loginViewModel,
                    autoLoginPin = autoPin,
                    onAutoLoginConsumed = { autoLoginAttempted = true },
                    onLoggedIn = {
                        activity.isLoggedIn.value = true
                        activity.startLocationService()
                    },
                    onCreateAccount = {
                        loginViewModel.resetState()
                        showRegister = true
                    }
                )
            }
            // Skips the location gate and the main UI while logged out.
            return
        }

        // Either fine or coarse location is enough to get past this gate.
        var locationPermissionGranted by rememberSaveable {
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
            )
        }

        if (!locationPermissionGranted) {
            LocationPermissionGate(
                onPermissionGranted = { locationPermissionGranted = true }
            )
            // Nothing below, including the sync and the location loop, runs until location
            // permission is granted.
            return
        }

        // Created once and reused across recompositions; it shares the same TokenStore and
        // database.
        val repository = remember { ClientsRepository(store = store, database = database) }

        // Keyed on the remembered repository, so this runs once each time this branch enters
        // composition. Loans sync first, then cobros, then visitas, one after another; then the
        // cobro's data is pulled (the Clientes tab's pull, without replaying the queue again), so
        // HOME, Perfil and Resultados start from the server's values.
        LaunchedEffect(repository) {
            // Each call suspends until it finishes, so the order holds; if one throws, the later
            // calls in this block do not run.
            repository.syncPendingLoans()
            repository.syncPendingCobros()
            repository.syncPendingVisitas()
            repository.syncData(loadMissingDetails = true)
        }

        // Updates LocationHolder right away and then every 30 seconds; the loop is cancelled when
        // this part leaves composition, for example on logout.
        LaunchedEffect(Unit) {
            while (true) {
                com.lorsario.cobrosnative1.data.LocationHolder.update(activity)
                kotlinx.coroutines.delay(30_000)
            }
        }

        val clientsViewModel = viewModel<ClientsViewModel>(factory = ClientsViewModelFactory(repository))
        // Set when a client is chosen from search (which opens the drawer) and cleared whenever
        // the drawer is closed.
        var accountClientId by rememberSaveable { mutableStateOf<Int?>(null) }

        val clientsState = clientsViewModel.clients.collectAsState()
        val clientsAttendedTodayState = clientsViewModel.clientsAttendedToday.collectAsState()
        // Re-runs whenever the clients list changes and replaces selectedClient with the entry
        // that has the same id, so flags such as ha_pagado_hoy stay current; if that id is gone,
        // the old object is kept.
        LaunchedEffect(clientsState.value) {
            val selected = selectedClient ?: return@LaunchedEffect
            selectedClient = clientsState.value.firstOrNull { it.id == selected.id } ?: selected
        }

        // Checks layers from the top down, and each press closes only the first one that matches;
        // with nothing open on HOME, the activity finishes.
        BackHandler(enabled = true) {
            when {
                pendingClientId != null -> pendingClientId = null
                isHistoryVisible -> isHistoryVisible = false
                // Closing the drawer also forgets which client's accounts it showed.
                isDrawerOpen -> { isDrawerOpen = false; accountClientId = null }
                isSearchOpen -> isSearchOpen = false
                // Closing the detail view also hides the payment sheet.
                isDetailVisible -> {
                    isDetailVisible = false
                    isPaymentSheetVisible = false
                }
                isConfirmVisible -> isConfirmVisible = false
                // Leaving a selected client may move the map on to the next client, but only when
                // the payment panel was open.
                selectedClient != null -> {
                    val doneClient = selectedClient
                    val wasPanelOpen = isPaymentSheetVisible
                    // Calcular el siguiente cliente ANTES de actualizar state
                    val nextClient = runCatching {
                        val done = doneClient
                        // A client counts as done if the server says it paid today or if its id is
                        // in the attended-today set.
                        val isNowDone = done != null && (done.ha_pagado_hoy || clientsAttendedTodayState.value.contains(done.id))
                        if (!isNowDone) null
                        else {
                            // doneLat and doneLng may be null; in that case the nearest-neighbour
                            // step is skipped and the first remaining candidate is used.
                            val doneLat = done!!.lat; val doneLng = done!!.lng
                            clientsState.value
                                .filter { it.has_active_loan && !it.ha_pagado_hoy && !clientsAttendedTodayState.value.contains(it.id) && it.id != done!!.id && it.lat != null && it.lng != null && !(it.lat == 0.0 && it.lng == 0.0) }
                                .let { remaining ->
                                    if (remaining.isNotEmpty() && doneLat != null && doneLng != null)
                                        // Candidates have an active loan, are not done, are not
                                        // the finished client, and have non-null coordinates that
                                        // are not both 0.0. The nearest one is picked by squared
                                        // degree differences, with no square root because the
                                        // order stays the same. Example: done at (10.0, -84.0), A
                                        // at (10.01, -84.0) gives 0.0001, B at (10.0, -84.02)
                                        // gives 0.0004, so A is chosen.
                                        remaining.minByOrNull { c -> (c.lat!! - doneLat) * (c.lat!! - doneLat) + (c.lng!! - doneLng) * (c.lng!! - doneLng) }
                                    else remaining.firstOrNull()
                                }
                        }
                    }.getOrNull()
                    // The candidate was already computed from doneClient, so clearing the
                    // selection here does not affect the choice.
                    selectedClient = null
                    // The payment sheet was open, so the detail view comes back.
                    if (wasPanelOpen) {
                        // Panel estaba abierto: volver a DETAIL y avanzar al siguiente cliente
                        isPaymentSheetVisible = false
                        isDetailVisible = true
                        if (nextClient != null && nextClient.lat != null && nextClient.lng != null) {
                            // Centers the camera on the next client at zoom 16.5 with north up,
                            // turns following on, and draws the route from the finished client.
                            mapCenterLat = nextClient.lat
                            mapCenterLng = nextClient.lng
                            mapZoom = 16.5f
                            mapBearing = 0f
                            isMapFollowing = true
                            routeClient = nextClient
                            originLat = doneClient?.lat
                            originLng = doneClient?.lng
                        } else {
                            // With no next client, following stays on and any earlier route is
                            // removed.
                            isMapFollowing = true
                            routeClient = null; originLat = null; originLng = null
                        }
                    } else {
                        // Panel ya estaba cerrado
                        isDetailVisible = false
                        // With the panel closed, the detail view and the route are dropped as
                        // well.
                        routeClient = null; originLat = null; originLng = null
                    }
                }
                isCollectingVisible -> isCollectingVisible = false
                isReportVisible -> isReportVisible = false
                isSettingsVisible -> isSettingsVisible = false
                isLogoutVisible -> isLogoutVisible = false
                // On any other tab, back first returns to HOME and closes stats and ticket.
                selectedTab != BottomTab.HOME -> { isStatsVisible = false; isTicketVisible = false; selectedTab = BottomTab.HOME }
                else -> activity.finish()
            }
        }

        // Every view reads its state from these arguments and changes it only through the paired
        // lambdas, so the state rules above hold only as long as the children use them.
        MainScaffold(
            selectedTab = selectedTab,
            onTabSelected = { tab ->
                selectedTab = tab
                isCollectingVisible = false
                isSettingsVisible = false
                isReportVisible = false
                isLogoutVisible = false
                if (tab != BottomTab.CLIENTS) {
                    // Leaving the Clients tab resets every client panel, overlay and pending id,
                    // so coming back starts from a clean map.
                    selectedClient = null
                    isPaymentSheetVisible = false
                    isDetailVisible = false
                    isSearchOpen = false
                    isDrawerOpen = false
                    isConfirmVisible = false
                    isHistoryVisible = false
                    pendingClientId = null
                    isStatsVisible = false
                    isTicketVisible = false
                } else if (selectedClient == null) {
                    // When staying on Clients with no client selected, the payment sheet is closed
                    // so it cannot show without a client.
                    isPaymentSheetVisible = false
                }
            },
            viewModel = clientsViewModel,
            clientsRepository = repository,
            tokenStore = store,
            selectedClient = selectedClient,
            isDetailVisible = isDetailVisible,
            isSearchOpen = isSearchOpen,
            isDrawerOpen = isDrawerOpen,
            isConfirmVisible = isConfirmVisible,
            isHistoryVisible = isHistoryVisible,
            onClientSelected = { client ->
                isPaymentSheetVisible = isDetailVisible
                selectedClient = client
                isDetailVisible = false
                isSearchOpen = false
                isDrawerOpen = false
                isConfirmVisible = false
                isHistoryVisible = false
                pendingClientId = null
            },
            onMapPanelBack = {
                isPaymentSheetVisible = false
                isDetailVisible = true
                isMapFollowing = false
                refreshCount++
                isSearchOpen = false
                isDrawerOpen = false
            },
            onClosePanel = {
                when {
                    // Close acts on the topmost layer first (drawer, then search, then pending
                    // id), the same order as the back handler.
                    isDrawerOpen -> { isDrawerOpen = false; accountClientId = null; pendingClientId = null }
                    isSearchOpen -> isSearchOpen = false
                    pendingClientId != null -> pendingClientId = null
                    else -> {
                        // Uses the same next-client choice and map update as the back handler. In
                        // every branch, including drawer and search, a stored lastResult is shown
                        // again afterwards.
                        val doneClient = selectedClient
                        val wasPanelOpen = isPaymentSheetVisible
                        // Calcular el siguiente cliente ANTES de actualizar state
                        val nextClient = runCatching {
                            val done = doneClient
                            val isNowDone = done != null && (done.ha_pagado_hoy || clientsAttendedTodayState.value.contains(done.id))
                            if (!isNowDone) null
                            else {
                                val doneLat = done!!.lat; val doneLng = done!!.lng
                                clientsState.value
                                    .filter { it.has_active_loan && !it.ha_pagado_hoy && !clientsAttendedTodayState.value.contains(it.id) && it.id != done!!.id && it.lat != null && it.lng != null && !(it.lat == 0.0 && it.lng == 0.0) }
                                    .let { remaining ->
                                        if (remaining.isNotEmpty() && doneLat != null && doneLng != null)
                                            // Same squared-difference ranking as above; the result
                                            // only moves the camera and sets the route, and no
                                            // client is selected.
                                            remaining.minByOrNull { c -> (c.lat!! - doneLat) * (c.lat!! - doneLat) + (c.lng!! - doneLng) * (c.lng!! - doneLng) }
                                        else remaining.firstOrNull()
                                    }
                            }
                        }.getOrNull()
                        selectedClient = null
                        // The camera only moves when the payment sheet was open; otherwise the
                        // detail view and route are cleared.
                        if (wasPanelOpen) {
                            isPaymentSheetVisible = false
                            isDetailVisible = true
                            if (nextClient != null && nextClient.lat != null && nextClient.lng != null) {
                                mapCenterLat = nextClient.lat
                                mapCenterLng = nextClient.lng
                                mapZoom = 16.5f
                                mapBearing = 0f
                                isMapFollowing = true
                                routeClient = nextClient
                                originLat = doneClient?.lat
                                originLng = doneClient?.lng
                            } else {
                                isMapFollowing = true
                                routeClient = null; originLat = null; originLng = null
                            }
                        } else {
                            // The panel was already closed, so the detail view and route are
                            // dropped without choosing a next client.
                            isDetailVisible = false
                            routeClient = null; originLat = null; originLng = null
                        }
                    }
                }
                if (lastResult != null) showResult = true
            },
            onDetailDismiss = { isDetailVisible = false },
            onSearchOpen = { isSearchOpen = true; isDetailVisible = false; isDrawerOpen = false },
            onClientFromSearch = { client ->
                accountClientId = client.id
                isDrawerOpen = true
                isSearchOpen = false
                clientsViewModel.clearAccountsState()
            },
            pendingClientId = pendingClientId,
            onConfirmOpen = { isConfirmVisible = true },
            onConfirmClose = { isConfirmVisible = false },
            onHistoryOpen = { isHistoryVisible = true },
            onHistoryClose = { isHistoryVisible = false },
            isCollectingVisible = isCollectingVisible,
            onCollectingOpen = { isCollectingVisible = true },
            onCollectingClose = { isCollectingVisible = false },
            accountClientId = accountClientId,
            onPendingIdChange = { pendingClientId = it },
            onPendingClear = { pendingClientId = null; if (lastResult != null) showResult = true },
            onLogout = {
                coroutineScope.launch { clearTokenStore(store) }
                activity.isLoggedIn.value = false
                activity.stopLocationService()
            },
            onStatsOpen = { isStatsVisible = true; selectedTab = BottomTab.CLIENTS },
            isStatsVisible = isStatsVisible,
            onTicketOpen = { isTicketVisible = true; selectedTab = BottomTab.CLIENTS },
            isTicketVisible = isTicketVisible,
            isMapFollowing = isMapFollowing,
            isSettingsVisible = isSettingsVisible,
            onSettingsOpen = { isSettingsVisible = true },
            onSettingsClose = { isSettingsVisible = false },
            isReportVisible = isReportVisible,
            onReportOpen = { selectedClient = null; isReportVisible = true },
            onReportClose = { selectedClient = null; isReportVisible = false },
            isLogoutVisible = isLogoutVisible,
            onLogoutOpen = { isLogoutVisible = true },
            onLogoutClose = { isLogoutVisible = false },
            isRouteVisible = isRouteVisible,
            onRouteOpen = { isRouteVisible = true },
            onRouteClose = { isRouteVisible = false },
            searchQuery = searchQuery,
            onSearchQueryChange = { searchQuery = it },
            mapOffsetX = mapOffsetX,
            mapOffsetY = mapOffsetY,
            onMapOffsetChange = { x, y -> mapOffsetX = x; mapOffsetY = y },
            phoneNumber = phoneNumber,
            onPhoneChange = { phoneNumber = it },
            cardWidth = cardWidth,
            cardHeight = cardHeight,
            onCardSizeChange = { w, h -> cardWidth = w; cardHeight = h },
            pinCode = pinCode,
            onPinChange = { pinCode = it },
            sliderStart = sliderStart,
            sliderEnd = sliderEnd,
            onSliderChange = { s, e -> sliderStart = s; sliderEnd = e },
            clientFilter = clientFilter,
            onFilterChange = { clientFilter = it; refreshCount++ },
            refreshCount = refreshCount,
            onMapFollowOff = { isMapFollowing = false },
            onMapPositionChange = { lat, lng, zoom, bearing -> mapCenterLat = lat; mapCenterLng = lng; mapZoom = zoom; mapBearing = bearing },
            initialLat = mapCenterLat,
            initialLng = mapCenterLng,
            initialZoom = mapZoom,
            initialBearing = mapBearing,
            originLat = originLat,
            originLng = originLng,
            routeClient = routeClient,
            onRouteReset = { routeClient = null; originLat = null; originLng = null },
            showResult = showResult,
            historyTab = historyTab,
            lastResult = lastResult,
            onResultReceived = { res ->
                lastResult = res; showResult = true
                historyTab = 0; historyScrollIndex = 0; historyScrollOffset = 0
            },
            onResultDismiss = { showResult = false },
            historyScrollIndex = historyScrollIndex,
            historyScrollOffset = historyScrollOffset,
            onHistoryPositionChange = { a, b, c -> historyTab = a; historyScrollIndex = b; historyScrollOffset = c },
        )
    }
}
