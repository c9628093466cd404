/*
 * Exposes client, loan, route, photo and inyección data for the collections screens as StateFlows,
 * and runs the user's write actions through ClientsRepository. Read-only settings and lists come
 * straight from repository flows through stateIn. Each action launches in viewModelScope and
 * follows the same shape: raise a loading flag, clear the old message and error, await a Result,
 * then publish either its value or the exception message with a Spanish fallback. Per-client
 * account data passes through three layers in order: the in-memory _accountsCache, then the local
 * database, then the remote load. Payments, abonos and visits add the client to a per-day attended
 * set, and that set removes the client from pendingListForHistory.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsario.cobrosnative1.data.ClientEditData
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.data.remote.GetCupoResponse
import com.lorsario.cobrosnative1.data.remote.InyeccionDto
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class ClientsViewModel(
    val repository: ClientsRepository
) : ViewModel() {
    /**
     * Shared by fetchManualRouteClients, sync and forceFullSync, so any one of them running shows
     * the same spinner. Whichever finishes first clears it.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    /**
     * Stays null until the repository emits. With WhileSubscribed(5000) the upstream keeps running
     * for five seconds after the last collector leaves, so a brief unsubscribe such as a
     * configuration change does not restart it.
     */
    val results: StateFlow<ResultsData?> = repository.results.map { it }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    /**
     * The repository's own StateFlow, exposed as it is. Only loadInyecciones and
     * generateLiquidation ask it to refresh.
     */
    val inyecciones: StateFlow<List<InyeccionDto>> = repository.inyecciones
    /**
     * The loading flag, message and error are shared by addInyeccion and deleteInyeccion.
     * clearInyeccionMessages resets the message and the error.
     */
    private val _inyeccionLoading = MutableStateFlow(false)
    val inyeccionLoading: StateFlow<Boolean> = _inyeccionLoading
    private val _inyeccionMessage = MutableStateFlow<String?>(null)
    val inyeccionMessage: StateFlow<String?> = _inyeccionMessage
    private val _inyeccionError = MutableStateFlow<String?>(null)
    val inyeccionError: StateFlow<String?> = _inyeccionError

    /**
     * Tries to set today's tracking key once at construction. Any throwable is swallowed, so a
     * failure here only means the first markClientAttended or sync call sets the key instead.
     */
    init {
        viewModelScope.launch {
            try { ensureTrackingForToday() } catch (_: Throwable) {}
        }
    }

    /**
     * If the repository flow throws, catch emits one empty list and the upstream ends there. The
     * list then stays empty until collection restarts after the five-second WhileSubscribed
     * window.
     */
    val clients: StateFlow<List<ClienteDto>> = repository.clients
        .catch { error ->
            // Evitar que una excepción de Flow tumbe toda la app
            emit(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * The initial values from here down are shown only until the repository's flows emit. addLoan
     * does not read these StateFlows; it reads the repository flows directly with first().
     */
    val currencySymbol: StateFlow<String> = repository.currencySymbol.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "$")
    val currencyCode: StateFlow<String> = repository.currencyCode.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "COP")
    val lastSync: StateFlow<Long> = repository.lastSync.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    val bloquearFechasVentas: StateFlow<Boolean> = repository.bloquearFechasVentas.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val cobroInteres: StateFlow<Double> = repository.cobroInteres.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 20.0)
    val cobroBloquearInteres: StateFlow<Int> = repository.cobroBloquearInteres.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val cobroUsarInteresMensual: StateFlow<Int> = repository.cobroUsarInteresMensual.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val cobroInteresMensual: StateFlow<Double> = repository.cobroInteresMensual.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)
    val cobroFrecuenciasPermitidas: StateFlow<List<String>> = repository.cobroFrecuenciasPermitidas.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), listOf("diario"))
    val cobroCuotas: StateFlow<Int> = repository.cobroCuotas.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val cobroBloquearCuotas: StateFlow<Int> = repository.cobroBloquearCuotas.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
    val cobroCuotasSemanal: StateFlow<Int> = repository.cobroCuotasSemanal.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Shared error channel for fetchManualRouteClients, sync and forceFullSync. sync and
     * forceFullSync clear it at start, but fetchManualRouteClients only ever sets it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _editLoading = MutableStateFlow(false)
    val editLoading: StateFlow<Boolean> = _editLoading

    private val _editMessage = MutableStateFlow<String?>(null)
    val editMessage: StateFlow<String?> = _editMessage

    private val _editError = MutableStateFlow<String?>(null)
    val editError: StateFlow<String?> = _editError

    /**
     * Keyed by client id. An entry is replaced, never removed, by account loads and by the
     * refreshes after addLoan, confirmCuotas and addAbono.
     */
    private val _accountsByClient = MutableStateFlow<Map<Int, com.lorsario.cobrosnative1.data.remote.ClienteCuentasResponse>>(emptyMap())
    val accountsByClient: StateFlow<Map<Int, com.lorsario.cobrosnative1.data.remote.ClienteCuentasResponse>> = _accountsByClient

    /**
     * Holds the id of the client whose accounts are loading, or null. A load that stops early
     * because another client took over leaves the value to the newer load.
     */
    private val _accountsLoadingId = MutableStateFlow<Int?>(null)
    val accountsLoadingId: StateFlow<Int?> = _accountsLoadingId
    /**
     * Per-client error text. loadClientAccounts resets the entry to null when a load starts.
     */
    private val _accountsErrorByClient = MutableStateFlow<Map<Int, String?>>(emptyMap())
    val accountsErrorByClient: StateFlow<Map<Int, String?>> = _accountsErrorByClient

    // Seguimiento del último cliente que solicitó carga de cuentas (para evitar race conditions)
    private var currentAccountsClientId: Int? = null
    /**
     * Kept so that a new loadClientAccounts or a clearAccountsState call can cancel the load still
     * running.
     */
    private var loadAccountsJob: Job? = null

    /**
     * Filled only by loadCustomRouteOrder, and by saveCustomRouteOrder after the repository
     * accepts the new order.
     */
    private val _customRouteOrder = MutableStateFlow<List<Int>>(emptyList())
    val customRouteOrder: StateFlow<List<Int>> = _customRouteOrder

    private val _loanDetailLoading = MutableStateFlow(false)
    val loanDetailLoading: StateFlow<Boolean> = _loanDetailLoading

    /**
     * Set to null at the start of each loadLoanDetail, so a previous loan is not shown while the
     * new one loads. confirmCuotas and addAbono also write it.
     */
    private val _loanDetail = MutableStateFlow<com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData?>(null)
    val loanDetail: StateFlow<com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData?> = _loanDetail

    private val _loanDetailError = MutableStateFlow<String?>(null)
    val loanDetailError: StateFlow<String?> = _loanDetailError
    /**
     * Lets a new loadLoanDetail, including one started by refreshLoanAfterAction, cancel the
     * previous one. This way an older response cannot overwrite a newer loan.
     */
    private var loadLoanDetailJob: Job? = null

    private val _loanActionLoading = MutableStateFlow(false)
    val loanActionLoading: StateFlow<Boolean> = _loanActionLoading
    private val _loanActionMessage = MutableStateFlow<String?>(null)
    val loanActionMessage: StateFlow<String?> = _loanActionMessage
    private val _loanActionError = MutableStateFlow<String?>(null)
    val loanActionError: StateFlow<String?> = _loanActionError
    private val _liquidationLoading = MutableStateFlow(false)
    val liquidationLoading: StateFlow<Boolean> = _liquidationLoading
    private val _liquidationMessage = MutableStateFlow<String?>(null)
    val liquidationMessage: StateFlow<String?> = _liquidationMessage
    private val _liquidationError = MutableStateFlow<String?>(null)
    val liquidationError: StateFlow<String?> = _liquidationError
    /**
     * Written by both loadCupo and checkCupo. Only checkCupo clears it first; loadCupo keeps the
     * previous value visible until the new result arrives.
     */
    private val _cupo = MutableStateFlow<GetCupoResponse?>(null)
    val cupo: StateFlow<GetCupoResponse?> = _cupo
    private val _cupoError = MutableStateFlow<String?>(null)
    val cupoError: StateFlow<String?> = _cupoError

    // Estados para subida de foto de cliente
    private val _photoUploadLoading = MutableStateFlow(false)
    val photoUploadLoading: StateFlow<Boolean> = _photoUploadLoading
    private val _photoUploadMessage = MutableStateFlow<String?>(null)
    val photoUploadMessage: StateFlow<String?> = _photoUploadMessage
    private val _photoUploadError = MutableStateFlow<String?>(null)
    val photoUploadError: StateFlow<String?> = _photoUploadError

    // Estados para add-client
    private val _addClientLoading = MutableStateFlow(false)
    val addClientLoading: StateFlow<Boolean> = _addClientLoading

    // Clientes para montar ruta manual.
    private val _manualRouteClients = MutableStateFlow<List<ClienteDto>>(emptyList())
    /**
     * Filled only by fetchManualRouteClients; nothing here clears it.
     */
    val manualRouteClients: StateFlow<List<ClienteDto>> = _manualRouteClients

    /**
     * Uses the shared _isLoading and _error rather than flags of its own. An exception leaves the
     * previous list in place, and finally makes sure the spinner is cleared on both paths.
     */
    fun fetchManualRouteClients() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                _manualRouteClients.value = repository.getManualRouteClients()
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    // Estados para add-loan
    private val _addLoanLoading = MutableStateFlow(false)
    val addLoanLoading: StateFlow<Boolean> = _addLoanLoading

    // Configuración de zona horaria (Colombia)
    private val colombiaTimeZone: TimeZone by lazy {
        // Used for the tracking day key. If the lookup itself throws, the device default zone is
        // used instead.
        try {
            val tz = TimeZone.getTimeZone("America/Bogota")
            if (tz != null) tz else TimeZone.getDefault()
        } catch (_: Throwable) {
            TimeZone.getDefault()
        }
    }

    /**
     * Formats the yyyy-MM-dd day key that ensureTrackingForToday compares. Locale.US keeps the key
     * in ASCII digits whatever the device locale is, so two keys for the same day always compare
     * equal.
     */
    private val dateFormat: java.text.SimpleDateFormat by lazy {
        try {
            java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { timeZone = colombiaTimeZone }
        } catch (_: Throwable) {
            java.text.SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getDefault() }
        }
    }

    /**
     * Ids of the clients given a payment, abono or visit today. The set is emptied when the day
     * key changes and is combined into pendingListForHistory.
     */
    private val _clientsAttendedToday = MutableStateFlow<Set<Int>>(emptySet())
    val clientsAttendedToday: StateFlow<Set<Int>> = _clientsAttendedToday

    /**
     * Recomputed whenever the client list or the attended set changes. A client is listed only if
     * saldo_deudor is above zero, estado is exactly "activo", the client is not attended today,
     * and at least one cobros_hoy entry has estado "pendiente" in any letter case.
     */
    val pendingListForHistory: StateFlow<List<com.lorsario.cobrosnative1.data.model.PendingClientSimple>> =
        combine(repository.clients, _clientsAttendedToday) { clients, attended ->
            clients
                .filter { c ->
                    c.saldo_deudor > 0.0 && c.estado == "activo" && !attended.contains(c.id)
                }
                .filter { c -> c.cobros_hoy.any { it.estado.lowercase() == "pendiente" } }
                .map { c ->
                    com.lorsario.cobrosnative1.data.model.PendingClientSimple(
                        id = c.id,
                        name = PendingListMapper.resolveClientName(c.nombre, c.apellido, c.id),
                        doc = c.cedula,
                        atraso = c.atraso_count ?: 0,
                        negocio = c.negocio
                    )
                }
        }
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * A plain map that lives only as long as this ViewModel. It is read only at the start of
     * loadClientAccounts, so data from earlier loads can be shown at once.
     */
    private val _accountsCache = mutableMapOf<Int, com.lorsario.cobrosnative1.data.remote.ClienteCuentasResponse>()

    /**
     * Compares the current day key in the tracking zone with the stored one. Because
     * lastTrackingDate starts as null, the first call always stores a key and resets the attended
     * set. After that, the set is emptied only when the key moves to a new day.
     */
    private fun ensureTrackingForToday() {
        try {
            val now = java.util.Calendar.getInstance(colombiaTimeZone)
            val todayKey = dateFormat.format(now.time)
            // The key changes only when the formatted day string differs, whatever the time of
            // day. For example, a call at 23:59 and one at 23:58 on the same date leave the set
            // untouched.
            if (lastTrackingDate != todayKey) {
                lastTrackingDate = todayKey
                // La caché de cuentas (_accountsCache) no se limpia al cambiar de día.
                _clientsAttendedToday.value = emptySet()
            }
        } catch (_: Throwable) {}
    }

    /**
     * Declared after init and pendingListForHistory but read only through ensureTrackingForToday.
     * Null means no day has been tracked yet.
     */
    private var lastTrackingDate: String? = null
    /**
     * Calls ensureTrackingForToday first, so that a mark made after midnight goes into a fresh set
     * instead of yesterday's.
     */
    private fun markClientAttended(clientId: Int) {
        try {
            ensureTrackingForToday()
            val currentSet = _clientsAttendedToday.value
            // An id already in the set is skipped, so nothing is re-emitted and
            // pendingListForHistory does not recompute for a duplicate mark.
            if (!currentSet.contains(clientId)) {
                _clientsAttendedToday.value = currentSet + clientId
            }
        } catch (_: Throwable) {}
    }

    /**
     * Unlike checkCupo, this keeps any earlier cupo on screen while the request runs. A failure
     * sets only the error and leaves the old cupo in place.
     */
    fun loadCupo(clienteId: Int, cobroId: Int) {
        viewModelScope.launch {
            _cupoError.value = null
            val result = repository.getClientCupo(clienteId, cobroId)
            if (result.isSuccess) {
                _cupo.value = result.getOrNull()
            } else {
                _cupoError.value = result.exceptionOrNull()?.message ?: "Error al obtener cupo"
            }
        }
    }

    /**
     * ensureTrackingForToday runs before the launch, so a sync started on a new day clears the
     * attended set first. The loading flag is cleared before the error is published.
     */
    fun sync() {
        ensureTrackingForToday()
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            val result = repository.syncClients()
            _isLoading.value = false
            if (result.isFailure) {
                _error.value = result.exceptionOrNull()?.message ?: "Error al cargar resumen"
            }
        }
    }

    /**
     * Same flow as sync, but it calls the repository's forced full sync of the current cobro and
     * uses its own fallback message.
     */
    fun forceFullSync() {
        ensureTrackingForToday()
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            val result = repository.forceFullSyncCurrentCobro()
            _isLoading.value = false
            if (result.isFailure) {
                _error.value = result.exceptionOrNull()?.message ?: "Error al forzar sincronización"
            }
        }
    }

    /**
     * Only reads from the repository; the result replaces the whole order list.
     */
    fun loadCustomRouteOrder() {
        viewModelScope.launch {
            val order = repository.getCustomRouteOrder()
            _customRouteOrder.value = order
        }
    }

    /**
     * The local order is updated only after the repository call returns without throwing. On an
     * exception the previous order stays and the optional callback gets false.
     */
    fun saveCustomRouteOrder(orderIds: List<Int>, onResult: ((Boolean) -> Unit)? = null) {
        viewModelScope.launch {
            try {
                repository.saveCustomRouteOrder(orderIds)
                // Stores the exact list passed in, so the UI shows the caller's order without
                // reading it back from the repository.
                _customRouteOrder.value = orderIds
                onResult?.invoke(true)
            } catch (e: Exception) {
                onResult?.invoke(false)
            }
        }
    }

    /**
     * onSuccess runs before editLoading is cleared, while the success message is already
     * published. Failure leaves the message null and sets only editError.
     */
    fun updateClient(
        data: ClientEditData,
        cliente: ClienteDto,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _editLoading.value = true
            _editError.value = null
            _editMessage.value = null
            val result = repository.updateClient(data, cliente)
            if (result.isSuccess) {
                _editMessage.value = result.getOrNull()
                onSuccess()
            } else {
                _editError.value = result.exceptionOrNull()?.message ?: "Error al actualizar cliente"
            }
            _editLoading.value = false
        }
    }

    /**
     * Publishes account data in up to three steps: cached, then local, then remote. Each step can
     * overwrite the one before it, so the UI fills quickly and ends with the freshest data
     * available.
     */
    fun loadClientAccounts(clienteId: Int) {
        // Cancelar cualquier carga previa de cuentas
        loadAccountsJob?.cancel()
        // Set before the launch. The coroutine compares against it after each suspending call to
        // find out whether a newer request has superseded it.
        currentAccountsClientId = clienteId

        // The spinner is tied to this client id, and any old error for it is reset to null before
        // loading starts.
        _accountsLoadingId.value = clienteId
        _accountsErrorByClient.value = _accountsErrorByClient.value.toMutableMap().apply { put(clienteId, null) }

        // Any earlier job was cancelled above, but a call that has already returned can still
        // resume. That is why the id checks below are also needed.
        loadAccountsJob = viewModelScope.launch {
                // 1. Primero buscar en caché rápida en memoria
                var accounts = _accountsCache[clienteId]
                // A cache hit is published straight away with no suspension. If the remote load
                // later fails and there is no local row, the error is set while this cached data
                // is still shown.
                if (accounts != null) {
                    _accountsByClient.value = _accountsByClient.value.toMutableMap().apply { put(clienteId, accounts) }
                }

                // 2. Buscar en Base de Datos Local
                val localRealTime = repository.getLocalClientAccounts(clienteId)
                // Stops without clearing _accountsLoadingId, because the newer request has already
                // set it to its own client.
                if (currentAccountsClientId != clienteId) return@launch // Abortar si el usuario cambió de cliente

                // Local data replaces the cached value and refreshes the cache entry for the next
                // visit.
                if (localRealTime != null) {
                    accounts = localRealTime
                    _accountsByClient.value = _accountsByClient.value.toMutableMap().apply { put(clienteId, accounts) }
                    _accountsCache[clienteId] = accounts
                }

                // 3. Intentar cargar desde el repositorio remoto
                val result = repository.loadClientAccounts(clienteId)
                // Second guard, after the remote call, for the same reason as the first.
                if (currentAccountsClientId != clienteId) return@launch // Abortar si ya no es el cliente activo
                
                // A success that carries a null value changes nothing. For example, local data is
                // found and the remote succeeds with null: the local data stays shown and no error
                // is set.
                if (result.isSuccess) {
                    val freshAccounts = result.getOrNull()
                    if (freshAccounts != null) {
                        accounts = freshAccounts
                        _accountsByClient.value = _accountsByClient.value.toMutableMap().apply { put(clienteId, accounts) }
                        _accountsCache[clienteId] = accounts
                    }
                } else if (localRealTime == null) {
                    // An error is shown only when the local database had nothing. Local data with
                    // a failed remote call is treated as enough, and no error appears.
                    _accountsErrorByClient.value = _accountsErrorByClient.value.toMutableMap().apply { put(clienteId, result.exceptionOrNull()?.message ?: "Error al cargar cuentas") }
                }
                
                // Reached only by the load that is still current, so it never clears a spinner
                // that belongs to another client.
                _accountsLoadingId.value = null
            }
    }

    // Cancela la carga de cuentas en curso y olvida el cliente activo
    fun clearAccountsState() {
        // Only stops the load and the spinner. accountsByClient, the per-client errors and the
        // cache keep their entries.
        loadAccountsJob?.cancel()
        currentAccountsClientId = null
        _accountsLoadingId.value = null
    }

    /**
     * Shows local data first and then replaces it with the remote result. Cancelling the previous
     * job keeps an older prestamoId from finishing after this one.
     */
    fun loadLoanDetail(prestamoId: Int) {
        loadLoanDetailJob?.cancel()
        loadLoanDetailJob = viewModelScope.launch {
                _loanDetailLoading.value = true
                _loanDetailError.value = null
                // Cleared so the previous loan's detail is never shown under the new prestamoId
                // while it loads.
                _loanDetail.value = null

                // When a local detail exists, loading ends at once. The remote call below then
                // runs in the background without a spinner.
                val localData = repository.getLocalLoanDetail(prestamoId)
                // Local data means the later remote failure is ignored. For example, a local hit
                // followed by a network error shows the local detail with no error.
                if (localData != null) {
                    _loanDetail.value = localData
                    _loanDetailLoading.value = false
                }

                val result = repository.loadLoanDetail(prestamoId)
                if (result.isSuccess) {
                    _loanDetail.value = result.getOrNull()
                } else if (localData == null) {
                    // Set only when neither source produced a detail, so the screen has either
                    // data or an error.
                    _loanDetailError.value = result.exceptionOrNull()?.message ?: "Error al cargar detalle"
                }
                _loanDetailLoading.value = false
            }
    }

    /**
     * The local cuotas are marked synchronously, before the network call. Only ids listed in
     * cuotas become "pagado" with today's date. A failed confirmation puts back the detail shown
     * before them.
     */
    fun confirmCuotas(prestamoId: Int, cuotas: List<Int>, lat: Double? = null, lng: Double? = null, onSuccess: () -> Unit) {
        // UI optimista mínima: marcar como "pagado" localmente con la fecha de hoy
        val detailBeforeMarks = _loanDetail.value
        // Runs synchronously on the caller's thread before any launch, so the checked cuotas
        // change on screen at once. Nothing changes if no detail or no cuotas_list is loaded.
        run {
            val currentDetail = _loanDetail.value
            val cuotasList = currentDetail?.cuotas_list
            if (currentDetail != null && cuotasList != null) {
                // Today's date here is formatted with the device default time zone and locale, not
                // with colombiaTimeZone and dateFormat.
                val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
                // Only cuotas whose id is in the list change. For example, cuotas 5 and 6 checked
                // out of 1 to 10 gives exactly those two "pagado" with today's fecha_pago; the
                // other eight keep their state.
                val updatedList = cuotasList.map { c ->
                    if (cuotas.contains(c.id)) c.copy(estado = "pagado", fecha_pago = today) else c
                }
                // copy builds a new detail object, so StateFlow sees a different value and emits
                // it.
                _loanDetail.value = currentDetail.copy(cuotas_list = updatedList)
            }
        }

        // The optimistic marks from above are already visible while this request runs with the
        // shared loan-action flags.
        viewModelScope.launch {
            _loanActionLoading.value = true
            _loanActionError.value = null
            _loanActionMessage.value = null

            // lat and lng are passed through as given, including null.
            val result = repository.confirmCuotas(prestamoId, cuotas, lat, lng)
            if (result.isSuccess) {
                _loanActionMessage.value = result.getOrNull()

                // Recargar el detalle local para obtener el cliente_id actualizado.
                val refreshedDetail = repository.getLocalLoanDetail(prestamoId)
                // With no local detail to reload, the optimistic list stays on screen. The action
                // still counts as done, and the client is not marked attended.
                if (refreshedDetail == null) {
                    onSuccess()
                    _loanActionLoading.value = false
                    return@launch
                }

                // Replaces the optimistic list with the local state, which should now reflect the
                // confirmed payment.
                _loanDetail.value = refreshedDetail

                val clientId = refreshedDetail.cliente_id
                // A missing or non-positive cliente_id skips the attended mark and the accounts
                // refresh, but onSuccess still runs.
                if (clientId == null || clientId <= 0) {
                    onSuccess()
                    _loanActionLoading.value = false
                    return@launch
                }

                // Removes the client from pendingListForHistory for the rest of the day.
                markClientAttended(clientId)

                // Actualizar el caché de cuentas en memoria con los datos locales desde DB.
                val localAccounts = repository.getLocalClientAccounts(clientId)
                // Keeps the accounts view and the cache in step with the payment, without a remote
                // call. If there is no local row, the old entry stays.
                if (localAccounts != null) {
                    _accountsByClient.value = _accountsByClient.value.toMutableMap().apply {
                        put(clientId, localAccounts)
                    }
                    _accountsCache[clientId] = localAccounts
                }

                // onSuccess runs before the loading flag is cleared on every success path.
                onSuccess()
                _loanActionLoading.value = false
            } else {
                // Restores the detail captured before the optimistic marks, even if it was null.
                _loanDetail.value = detailBeforeMarks
                _loanActionError.value = result.exceptionOrNull()?.message ?: "Error al confirmar pagos"
                _loanActionLoading.value = false
            }
        }
    }

    /**
     * Sube la foto de un cliente usando su id y el archivo de imagen.
     * Si tiene éxito, dispara un sync.
     */
    fun uploadClientPhoto(
        clienteId: Int,
        file: java.io.File,
        tipo: String = "perfil",
        onSuccess: () -> Unit
    ) {
        // Uses its own photo flags, separate from the loan-action and edit flags.
        viewModelScope.launch {
            _photoUploadLoading.value = true
            _photoUploadError.value = null
            _photoUploadMessage.value = null

            // tipo defaults to "perfil", the same value addClient uses.
            val result = repository.uploadClientPhoto(clienteId, file, tipo)
            if (result.isSuccess) {
                _photoUploadMessage.value = result.getOrNull()
                // sync() starts its own coroutine, so onSuccess runs without waiting for it. That
                // sync also drives the shared _isLoading and _error.
                sync()
                onSuccess()
            } else {
                _photoUploadError.value = result.exceptionOrNull()?.message ?: "Error al subir foto"
            }
            _photoUploadLoading.value = false
        }
    }

    fun clearPhotoUploadState() {
        _photoUploadMessage.value = null
        _photoUploadError.value = null
    }

    /**
     * Crear cliente nuevo. Si viene photoFile, sube la foto después de obtener el clienteId.
     */
    fun addClient(
        cobroId: Int,
        nombre: String,
        apellido: String,
        cedula: String,
        negocio: String,
        telefono: String,
        direccion: String,
        nombreFiador: String,
        telefonoFiador: String,
        lat: Double?,
        lng: Double?,
        photoFile: java.io.File?,
        onSuccess: (clienteId: Int, photoMessage: String?) -> Unit,
        onError: (String) -> Unit
    ) {
        // Only addClientLoading is tracked here. The outcome is reported only through the two
        // callbacks, not through a message or error StateFlow.
        viewModelScope.launch {
            _addClientLoading.value = true
            val result = repository.addClient(cobroId, nombre, apellido, cedula, negocio, telefono, direccion, nombreFiador, telefonoFiador, lat, lng)
            if (result.isSuccess) {
                // A success with no id becomes 0. With 0 the photo upload below is skipped and
                // onSuccess receives 0.
                val realClienteId = result.getOrNull() ?: 0
                // The photo step never fails the creation. An upload error is passed to onSuccess
                // as a string that starts with "PHOTO_ERROR:", followed by the message or a
                // fallback.
                val photoMsg: String? = if (realClienteId > 0 && photoFile != null) {
                    val photoResult = repository.uploadClientPhoto(realClienteId, photoFile, "perfil")
                    if (photoResult.isSuccess) photoResult.getOrNull()
                    else "PHOTO_ERROR:${photoResult.exceptionOrNull()?.message ?: "No se pudo subir la foto"}"
                } else null
                
                // The callback runs before the loading flag is cleared and before the sync is
                // started.
                onSuccess(realClienteId, photoMsg)
                _addClientLoading.value = false
                // The sync runs as a separate child coroutine, and its Result is not used, so a
                // failed sync does not reach onError.
                viewModelScope.launch { repository.syncClients() }
            } else {
                // Nothing was created, so no photo upload and no sync is attempted.
                onError(result.exceptionOrNull()?.message ?: "Error al crear cliente")
                _addClientLoading.value = false
            }
        }
    }

    /**
     * Replaces the requested cuota count with the cobro's configured value where the rules below
     * apply. After success it refreshes the client's accounts from the local database, or loads
     * them again if there is no local row.
     */
    fun addLoan(
        clienteId: Int,
        cobroId: Int,
        valor: Double,
        interes: Double,
        cuotas: Int,
        frecuencia: String,
        detalle: String,
        fechaInicio: String,
        onSuccess: (prestamoId: Int) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            // Leer configuración actual del cobro para validar cuotas
            val bloquearCuotas = repository.cobroBloquearCuotas.first()
            // Each first() suspends until the repository flow has a value. This is done before
            // addLoanLoading is raised, so no spinner shows during these reads.
            val cuotasCobro = repository.cobroCuotas.first()
            val cuotasSemanal = repository.cobroCuotasSemanal.first()

            // Normalised once and used both in the rules below and as the value sent to the
            // repository. For example, " Semanal " becomes "semanal".
            val frecuenciaLower = frecuencia.trim().lowercase()

            // Examples: "semanal" with cuotasSemanal 12 and 20 requested gives 12. "diario" with
            // bloquearCuotas 1 and cuotasCobro 24 gives 24. With bloquearCuotas 0 the requested
            // count is kept. "semanal" with cuotasSemanal 0 skips the lock rule, which excludes
            // semanal, and keeps the requested count.
            val cuotasFinal = when {
                frecuenciaLower == "semanal" && cuotasSemanal > 0 -> cuotasSemanal
                bloquearCuotas == 1 && frecuenciaLower != "semanal" && cuotasCobro > 0 -> cuotasCobro
                else -> cuotas
            }

            // The flag is cleared after onSuccess and the accounts refresh on success, and after
            // onError on failure.
            _addLoanLoading.value = true
            val result = repository.addLoan(clienteId, cobroId, valor, interes, cuotasFinal, frecuenciaLower, detalle, fechaInicio)
            if (result.isSuccess) {
                // A success with no id is passed to onSuccess as 0.
                val prestamoId = result.getOrNull() ?: 0
                onSuccess(prestamoId)
                
                val localAccounts = repository.getLocalClientAccounts(clienteId)
                // When local data exists, the entry and the cache are updated directly, with no
                // loading spinner.
                if (localAccounts != null) {
                    _accountsByClient.value = _accountsByClient.value.toMutableMap().apply { put(clienteId, localAccounts) }
                    _accountsCache[clienteId] = localAccounts
                } else {
                    // This starts the full cache, local and remote load, which cancels any
                    // accounts load already running for another client.
                    loadClientAccounts(clienteId)
                }
                
                _addLoanLoading.value = false
            } else {
                onError(result.exceptionOrNull()?.message ?: "Error al crear préstamo")
                _addLoanLoading.value = false
            }
        }
    }

    /**
     * Clears the previous cupo before asking, so the screen shows either the new value or the
     * error, never an outdated cupo.
     */
    fun checkCupo(clienteId: Int, cobroId: Int) {
        viewModelScope.launch {
            _cupo.value = null
            _cupoError.value = null
            val result = repository.getClientCupo(clienteId, cobroId)
            if (result.isSuccess) {
                _cupo.value = result.getOrNull()
            } else {
                _cupoError.value = result.exceptionOrNull()?.message ?: "Error al obtener cupo"
            }
        }
    }

    /**
     * Unlike the edit and delete actions, success does not reload the loan detail or sync. It only
     * publishes the message and calls onSuccess.
     */
    fun addMulta(
        prestamoId: Int,
        monto: Double,
        detalle: String,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _loanActionLoading.value = true
            _loanActionError.value = null
            _loanActionMessage.value = null
            val result = repository.addMulta(prestamoId, monto, detalle)
            if (result.isSuccess) {
                _loanActionMessage.value = result.getOrNull()
                onSuccess()
            } else {
                _loanActionError.value = result.exceptionOrNull()?.message ?: "Error al agregar multa"
            }
            _loanActionLoading.value = false
        }
    }

    /**
     * Follows the same post-success steps as confirmCuotas, without the optimistic marks and
     * without a rollback: reload the local detail, mark the client attended, and refresh the local
     * accounts.
     */
    fun addAbono(
        prestamoId: Int,
        monto: Double,
        lat: Double? = null,
        lng: Double? = null,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _loanActionLoading.value = true
            _loanActionError.value = null
            _loanActionMessage.value = null
            val result = repository.addAbono(prestamoId, monto, lat, lng)
            if (result.isSuccess) {
                _loanActionMessage.value = result.getOrNull()
                // Recargar el detalle local para obtener el cliente_id actualizado.
                val refreshedDetail = repository.getLocalLoanDetail(prestamoId)
                // With no local detail, the current detail is left unchanged and the attended mark
                // is skipped.
                if (refreshedDetail == null) {
                    onSuccess()
                    _loanActionLoading.value = false
                    return@launch
                }

                // The screen shows the local detail after the abono without a remote request.
                _loanDetail.value = refreshedDetail

                val clientId = refreshedDetail.cliente_id
                // A non-positive or missing cliente_id ends the action here. The detail is already
                // refreshed, but no client is marked attended.
                if (clientId == null || clientId <= 0) {
                    onSuccess()
                    _loanActionLoading.value = false
                    return@launch
                }

                // An abono counts as attending the client, so they leave pendingListForHistory
                // until the day changes.
                markClientAttended(clientId)

                val localAccounts = repository.getLocalClientAccounts(clientId)
                if (localAccounts != null) {
                    _accountsByClient.value = _accountsByClient.value.toMutableMap().apply {
                        put(clientId, localAccounts)
                    }
                    _accountsCache[clientId] = localAccounts
                }

                onSuccess()
                
                _loanActionLoading.value = false
            } else {
                _loanActionError.value = result.exceptionOrNull()?.message ?: "Error al agregar abono"
                _loanActionLoading.value = false
            }
        }
    }

    /**
     * Only starts work and returns at once. loadLoanDetail reloads the detail in its own job, and
     * a light sync runs in a separate coroutine whose exceptions are ignored.
     */
    private fun refreshLoanAfterAction(prestamoId: Int) {
        loadLoanDetail(prestamoId)
        // Swallowing the exception keeps a failed background sync from cancelling viewModelScope
        // work or reaching the UI. The action has already succeeded by this point.
        viewModelScope.launch {
            try {
                repository.syncLight()
            } catch (_: Exception) { }
        }
    }

    /**
     * fecha is optional and passed on as given. On success the detail reload starts, and onSuccess
     * runs before that reload has finished.
     */
    fun editAbono(prestamoId: Int, abonoId: Int, monto: Double, fecha: String? = null, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _loanActionLoading.value = true
            _loanActionError.value = null
            _loanActionMessage.value = null
            val result = repository.editAbonoIndividual(prestamoId, abonoId, monto, fecha)
            if (result.isSuccess) {
                _loanActionMessage.value = result.getOrNull()
                // Because this only starts coroutines, the loading flag below is cleared while the
                // reload and the sync may still be running.
                refreshLoanAfterAction(prestamoId)
                onSuccess()
            } else {
                _loanActionError.value = result.exceptionOrNull()?.message ?: "Error al editar abono"
            }
            _loanActionLoading.value = false
        }
    }

    /**
     * Same flow as editAbono. loanDetail is replaced when the reload started by
     * refreshLoanAfterAction finishes, not before onSuccess.
     */
    fun deleteAbono(prestamoId: Int, abonoId: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _loanActionLoading.value = true
            _loanActionError.value = null
            _loanActionMessage.value = null
            val result = repository.deleteAbonoIndividual(prestamoId, abonoId)
            if (result.isSuccess) {
                _loanActionMessage.value = result.getOrNull()
                refreshLoanAfterAction(prestamoId)
                onSuccess()
            } else {
                _loanActionError.value = result.exceptionOrNull()?.message ?: "Error al eliminar abono"
            }
            _loanActionLoading.value = false
        }
    }

    /**
     * detail is optional and passed on as given. Success triggers the same reload and light sync
     * as the abono edits.
     */
    fun editMulta(prestamoId: Int, multaId: Int, monto: Double, detalle: String? = null, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _loanActionLoading.value = true
            _loanActionError.value = null
            _loanActionMessage.value = null
            val result = repository.editMultaIndividual(prestamoId, multaId, monto, detalle)
            if (result.isSuccess) {
                _loanActionMessage.value = result.getOrNull()
                refreshLoanAfterAction(prestamoId)
                onSuccess()
            } else {
                _loanActionError.value = result.exceptionOrNull()?.message ?: "Error al editar multa"
            }
            _loanActionLoading.value = false
        }
    }

    /**
     * Same flow as editMulta, but it removes the multa instead.
     */
    fun deleteMulta(prestamoId: Int, multaId: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _loanActionLoading.value = true
            _loanActionError.value = null
            _loanActionMessage.value = null
            val result = repository.deleteMultaIndividual(prestamoId, multaId)
            if (result.isSuccess) {
                _loanActionMessage.value = result.getOrNull()
                refreshLoanAfterAction(prestamoId)
                onSuccess()
            } else {
                _loanActionError.value = result.exceptionOrNull()?.message ?: "Error al eliminar multa"
            }
            _loanActionLoading.value = false
        }
    }

    /**
     * Which cuota counts as the last one paid is decided by the repository. Here the result is
     * only published and a refresh is started.
     */
    fun undoLastPaidCuota(prestamoId: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _loanActionLoading.value = true
            _loanActionError.value = null
            _loanActionMessage.value = null
            val result = repository.undoLastPaidCuotaIndividual(prestamoId)
            if (result.isSuccess) {
                _loanActionMessage.value = result.getOrNull()
                refreshLoanAfterAction(prestamoId)
                onSuccess()
            } else {
                _loanActionError.value = result.exceptionOrNull()?.message ?: "Error al desmarcar la cuota"
            }
            _loanActionLoading.value = false
        }
    }

    /**
     * No loading flag or message StateFlow is used. The result is reported only through the
     * callbacks.
     */
    fun recordVisit(clienteId: Int, motivo: String, comentario: String?, lat: Double?, lng: Double?, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            val result = repository.recordVisit(clienteId, motivo, comentario, lat, lng)
            if (result.isSuccess) {
                // A recorded visit also counts as attending the client. A non-positive id skips
                // the mark, but onSuccess still runs.
                if (clienteId > 0) markClientAttended(clienteId)
                onSuccess()
            } else {
                onError(result.exceptionOrNull()?.message ?: "Error al registrar novedad")
            }
        }
    }

    /**
     * retiro defaults to 0.0. After a successful liquidation the inyecciones list is refreshed.
     */
    fun generateLiquidation(retiro: Double = 0.0) {
        viewModelScope.launch {
            _liquidationLoading.value = true
            _liquidationMessage.value = null
            _liquidationError.value = null
            val result = repository.generateIndividualLiquidation(retiro)
            if (result.isSuccess) {
                _liquidationMessage.value = result.getOrNull()
                // Called before liquidationLoading is cleared, so the loading state also covers
                // the refresh.
                repository.refreshInyecciones()
            } else {
                _liquidationError.value = result.exceptionOrNull()?.message ?: "No se pudo liquidar"
            }
            _liquidationLoading.value = false
        }
    }

    /**
     * Starts a refresh only. The data arrives through the repository's inyecciones StateFlow
     * exposed above.
     */
    fun loadInyecciones() {
        viewModelScope.launch { repository.refreshInyecciones() }
    }

    /**
     * onSuccess defaults to doing nothing. It runs before inyeccionLoading is cleared.
     */
    fun addInyeccion(monto: Double, detalle: String, onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            _inyeccionLoading.value = true
            _inyeccionMessage.value = null
            _inyeccionError.value = null
            val result = repository.addInyeccion(monto, detalle)
            if (result.isSuccess) {
                _inyeccionMessage.value = result.getOrNull()
                onSuccess()
            } else {
                _inyeccionError.value = result.exceptionOrNull()?.message ?: "No se pudo registrar la inyección"
            }
            _inyeccionLoading.value = false
        }
    }

    /**
     * There is no callback; the outcome appears only in inyeccionMessage or inyeccionError.
     */
    fun deleteInyeccion(id: Int) {
        viewModelScope.launch {
            _inyeccionLoading.value = true
            _inyeccionMessage.value = null
            _inyeccionError.value = null
            val result = repository.deleteInyeccion(id)
            if (result.isSuccess) {
                _inyeccionMessage.value = result.getOrNull()
            } else {
                _inyeccionError.value = result.exceptionOrNull()?.message ?: "No se pudo eliminar la inyección"
            }
            _inyeccionLoading.value = false
        }
    }

    /**
     * Resets both the message and the error, so a screen that has shown them can mark them as
     * handled.
     */
    fun clearInyeccionMessages() {
        _inyeccionMessage.value = null
        _inyeccionError.value = null
    }
}
