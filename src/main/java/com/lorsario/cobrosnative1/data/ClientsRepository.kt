/*
 * Keeps the current cobro's clients and loans in Room, syncs them with the backend through
 * ApiService, and holds an offline queue of operations in the pending table. Most write calls run
 * inside call, which moves to Dispatchers.IO and turns any exception except cancellation into a
 * failed Result; bodyOrFail turns an HTTP error or a success=false body into a ServerError with
 * the server's text. When adding a client, loan, payment or visit hits an IOException, the change
 * is written to Room at once (clients and loans under negative temporary ids) and a
 * PendingTransactionEntity is queued. replay later sends the queue type by type under queueLock,
 * clients first, so a loan waiting on a temporary client id finds the server id. The clients and
 * results flows mix Room, TokenStore and the in-memory cobroDetalle and planStatus state.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.ClientEntity
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.local.entity.toDto
import com.lorsario.cobrosnative1.data.local.entity.toEntity
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.ClienteCuentasResponse
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.data.remote.CobroDetalleData
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.lorsario.cobrosnative1.data.remote.GetCupoResponse
import com.lorsario.cobrosnative1.data.remote.IndividualPlanStatusResponse
import com.lorsario.cobrosnative1.data.remote.InyeccionDto
import com.lorsario.cobrosnative1.data.remote.InyeccionesResponse
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData
import com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto
import com.lorsario.cobrosnative1.data.remote.SaveResponse
import com.lorsario.cobrosnative1.data.remote.SyncDataResponse
import com.lorsario.cobrosnative1.utils.CurrencyUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's data: clients and loans kept in Room and synced with the backend, the cobro's settings
 * in TokenStore, and the offline queue. An operation that can't reach the server is saved as a
 * PendingTransactionEntity and sent again by the syncPending* calls.
 */
class ClientsRepository(val store: TokenStore, val database: AppDatabase) {
    /**
     * One shared instance serves queue payloads, Room JSON columns and the saved cobro detail and
     * route order.
     */
    val gson: Gson = Gson()

    /**
     * Getters, not stored values: each use reads ApiService.api again and asks the database for
     * the DAO again.
     */
    private val api get() = ApiService.api
    private val clientDao get() = database.clientDao()
    private val loanDao get() = database.loanDao()
    private val pendingDao get() = database.pendingTransactionDao()

    // One replay of the queue at a time, so an operation is never sent twice.
    private val queueLock = Mutex()

    /**
     * Kept in memory and set only by refreshCobroDetalle; the same data is also saved as JSON in
     * TokenStore, and both reach results.
     */
    private val cobroDetalle = MutableStateFlow<CobroDetalleData?>(null)
    /**
     * Set by refreshCobroDetalle from any body the plan-status call returns, with no success
     * check; it lives only in memory.
     */
    private val planStatus = MutableStateFlow<IndividualPlanStatusResponse?>(null)
    /**
     * Replaced by inyeccionesAnswer whenever a successful answer carries data; an answer without
     * data leaves the old list.
     */
    private val _inyecciones = MutableStateFlow<List<InyeccionDto>>(emptyList())
    val inyecciones: StateFlow<List<InyeccionDto>> = _inyecciones

    // ── The cobro's settings ──
    val currencySymbol: Flow<String> get() = store.currencySymbolFlow
    val currencyCode: Flow<String> get() = store.currencyCodeFlow
    /**
     * Like the other wrapper flows below, a new flow over the DataStore's data is built on every
     * read of this property.
     */
    val lastSync: Flow<Long> get() = LastSyncFlowMapFlow(store.dataStore.data, store)
    val bloquearFechasVentas: Flow<Boolean> get() = store.cobroBloquearFechasVentasFlow
    val cobroInteres: Flow<Double> get() = TokenStoreCobroInteresFlow(store.dataStore.data)
    val cobroBloquearInteres: Flow<Int> get() = store.cobroBloquearInteresFlow
    val cobroUsarInteresMensual: Flow<Int> get() = TokenStoreCobroUsarInteresMensualFlow(store.dataStore.data)
    val cobroInteresMensual: Flow<Double> get() = TokenStoreCobroInteresMensualFlow(store.dataStore.data)
    val cobroCuotas: Flow<Int> get() = store.cobroCuotasFlow
    val cobroBloquearCuotas: Flow<Int> get() = store.cobroBloquearCuotasFlow
    val cobroCuotasSemanal: Flow<Int> get() = store.cobroCuotasSemanalFlow
    val cobroCupoDefault: Flow<Double> get() = TokenStoreCobroCupoDefaultFlow(store.dataStore.data)
    /**
     * The stored value is the list joined with commas, as syncData and saveCobroSettings write it.
     */
    val cobroFrecuenciasPermitidas: Flow<List<String>>
        get() = SplitTagsFlow(TokenStoreCobroFrecuenciasPermitidasFlow(store.dataStore.data))

    val pendingTransactions: Flow<List<PendingTransactionEntity>> get() = pendingDao.getAllFlow()

    /**
     * The clients of the current cobro. A payment still waiting in the queue counts as paid today.
     */
    val clients: Flow<List<ClienteDto>>
        get() = combine(clientDao.getAllClients(), store.cobroIdFlow, pendingDao.getAllFlow()) { all, cobroId, pendings ->
            val today = dayFormat().format(System.currentTimeMillis())
            // Client ids with a PAY_QUOTAS or ADD_ABONO entry stamped today (Bogotá date),
            // whatever its status. Gson reads JSON numbers as Double, so the id goes through
            // Number.toInt; a payload with "cliente_id":-5 adds -5.
            val paidByQueue = pendings.filter {
                (it.type == PAY_QUOTAS || it.type == ADD_ABONO) && dayFormat().format(it.timestamp) == today
            }.mapNotNull { p ->
                val map: Map<String, Any?> = gson.fromJson(p.payload, ClientsMapType().type)
                (map["cliente_id"] as? Number)?.toInt()
            }.toSet()
            // A cobroId of 0 or less keeps every client, and a client with no cobro_id shows in
            // every cobro.
            all.filter { cobroId <= 0 || it.cobro_id == null || it.cobro_id == cobroId }
                .map { it.toDto().let { d -> if (d.id in paidByQueue) d.copy(ha_pagado_hoy = true) else d } }
        }

    /** The results of the day and the week (ClientsRepositoryCombineResults). */
    val results: Flow<ResultsData>
        get() = combineTransform(
            listOf<Flow<Any?>>(
                loanDao.getAllLoansFlow(), pendingDao.getAllFlow(), cobroDetalle, store.lastCajaFlow,
                clientDao.getAllClients(), store.cobroIdFlow, store.cobroNameFlow.map { it.ifEmpty { null } },
                store.cobroDetalleFlow, store.cobroDetalleTimestampFlow, store.ultimaLiquidadaFlow, planStatus,
                store.currencySymbolFlow, store.currencyCodeFlow
            )
        ) { os -> ClientsRepositoryCombineResults(this@ClientsRepository)(this, os) }

    /**
     * Null gives 0, numbers pass through, and anything else is read as text by
     * CurrencyUtils.parseFlexibleNumber, with 0 when that yields null.
     */
    fun parseMoneyGlobal(value: Any?): Double = when (value) {
        null -> 0.0
        is Number -> value.toDouble()
        else -> CurrencyUtils.parseFlexibleNumber(value.toString()) ?: 0.0
    }

    // ── Sync ──

    /** Sends the queue, then brings the cobro's clients and loans (since the last sync). */
    suspend fun syncClients(): Result<Unit> {
        // The queue goes first, so clients and loans made offline already carry their server ids
        // when the sync answer is saved.
        syncPendingTransactions()
        // true also fetches, one by one, each loan that came without its cuotas.
        return syncData(loadMissingDetails = true)
    }

    /**
     * Skips both the queue replay and the per-loan detail fetch.
     */
    suspend fun syncLight(): Result<Unit> = syncData(loadMissingDetails = false)

    /** Forgets the cobro's since and ETag, syncs everything again and reloads each client's loans. */
    suspend fun forceFullSyncCurrentCobro(): Result<Unit> {
        // The cobro id is read before the edit, so only this cobro's since and ETag are cleared;
        // syncData then sees since 0 and does a full sync with deletions.
        val cobroId = store.getCobroId()
        store.dataStore.edit { store.clearSyncDataForCurrentCobro(it, cobroId) }
        val result = syncClients()
        if (result.isSuccess) {
            val sid = store.getSid()
            // coroutineScope returns only when every job started by syncClientsInChunks is done.
            // Temporary clients (id 0 or less) are left out, and the tracking sets start empty on
            // each forced sync.
            if (!sid.isNullOrBlank()) coroutineScope {
                syncClientsInChunks(
                    clients.first().filter { it.id > 0 }, sid, ConcurrentHashMap.newKeySet(),
                    ConcurrentHashMap.newKeySet(), ConcurrentHashMap(), this@ClientsRepository
                )
            }
        }
        // Only the outcome of syncClients; the per-client loan fetch does not change it.
        return result
    }

    /**
     * The caller's sets and map go to ClientAccountsFetcher unchanged, so jobs running at the same
     * time share them.
     */
    suspend fun syncClientJob(
        sid: String,
        client: ClienteDto,
        clientsNoActive: MutableSet<Int>,
        fetchedLoanIds: MutableSet<Int>,
        fetchedIdsByClient: MutableMap<Int, MutableSet<Int>>
    ) = ClientAccountsFetcher(sid, client, clientsNoActive, fetchedLoanIds, fetchedIdsByClient, this)()

    /**
     * Inside call: a missing session, an HTTP error or success=false ends as a failed Result.
     */
    internal suspend fun syncData(loadMissingDetails: Boolean): Result<Unit> = call {
        val sid = sid()
        val cobroId = store.getCobroId()
        // since and ETag are both kept per cobro id; 0 means this cobro has never synced, or was
        // cleared.
        val since = LastSyncMapFlow(store.dataStore.data, cobroId, store).first()
        val etag = ETagMapFlow(store.dataStore.data, cobroId, store).first()
        // A cobro id or since of 0 or less and a blank ETag go as null.
        val resp = api.syncData(sid, cobroId.takeIf { it > 0 }, since.takeIf { it > 0 }, etag?.takeIf { it.isNotBlank() })
        // 304: nothing changed since that ETag, the local data stays as it is.
        if (resp.code() != 304) {
            val body = resp.bodyOrFail({ it.success }, { it.error })
            // A since of 0 or less asks for a full answer, which lets saveSyncData delete what the
            // answer leaves out.
            saveSyncData(body, cobroId, full = since <= 0)
            // All these preference writes happen in one DataStore edit, so readers see them
            // together.
            store.dataStore.edit { prefs ->
                prefs.saveLastSync(store, cobroId, body.timestamp)
                // The stored ETag changes only when the response has the header.
                resp.headers()["ETag"]?.let { prefs.saveETag(store, cobroId, it) }
                // Each setting is written only when the server sent it; a missing field keeps its
                // last stored value.
                body.config?.let { cfg ->
                    cfg.bloquear_fechas_ventas?.let { prefs[TokenStore.keyCobroBloquearFechas] = it }
                    cfg.cupo_default?.let { prefs.setCobroCupoDefault(it) }
                    cfg.interes?.let { prefs.setCobroInteres(it) }
                    cfg.bloquear_interes?.let { prefs.setCobroBloquearInteres(it) }
                    cfg.usar_interes_mensual?.let { prefs.setCobroUsarInteresMensual(it) }
                    cfg.interes_mensual?.let { prefs.setCobroInteresMensual(it) }
                    cfg.cuotas?.let { prefs.setCobroCuotas(it) }
                    cfg.bloquear_cuotas?.let { prefs.setCobroBloquearCuotas(it) }
                    cfg.cuotas_semanal?.let { prefs.setCobroCuotasSemanal(it) }
                    cfg.frecuencias_permitidas?.let { prefs.setCobroFrecuenciasPermitidas(it.joinToString(",")) }
                }
                // The caja is stored as the text of the parsed Double.
                body.caja_actual?.let { prefs[TokenStore.keyLastCaja] = parseMoneyGlobal(it).toString() }
                // Unlike the settings above, a missing ultima_liquidada clears the stored value to
                // "".
                prefs[TokenStore.keyUltimaLiquidada] = body.ultima_liquidada ?: ""
                body.moneda_simbolo?.takeIf { it.isNotBlank() }?.let { prefs[TokenStore.keyCurrencySymbol] = it }
            }
            // Written after the edit through TokenStore, as its own write; blank names are
            // ignored.
            body.moneda_nombre?.takeIf { it.isNotBlank() }?.let { store.saveCurrencyCode(it) }
            // Loans that came without their cuotas are fetched one by one.
            if (loadMissingDetails) coroutineScope {
                // coroutineScope makes syncData wait until LoanDetailSyncer and anything it starts
                // in this scope finish.
                LoanDetailSyncer(body.loans.orEmpty().filter { it.cuotas_list == null }, this@ClientsRepository)(this)
            }
        }
        // Runs after a 304 too, so the cobro figures refresh even when no client or loan changed.
        refreshCobroDetalle(sid, cobroId)
    }

    private suspend fun saveSyncData(body: SyncDataResponse, cobroId: Int, full: Boolean) {
        val clientes = body.clientes.orEmpty()
        // A snapshot taken before inserting; toEntity uses it to keep local values the server
        // answer lacks.
        val existing = clientDao.getAllClients().first().associateBy { it.id }
        clientDao.insertAll(clientes.map { it.toEntity(cobroId, existing[it.id]) })
        val loans = body.loans.orEmpty()
        // A loan with no cobro_id gets the synced cobro's id when there is one.
        loanDao.insertAll(loans.map { l -> l.toEntity().let { if (it.cobro_id == null && cobroId > 0) it.copy(cobro_id = cobroId) else it } })
        // Temporary clients (negative ids) survive the delete; a client only in the snapshot and
        // absent from the answer is removed.
        if (full) {
            // A full answer is the whole cobro: what it doesn't hold is gone, except what was made
            // offline and is still waiting in the queue.
            clientDao.deleteClientsNotIn(clientes.map { it.id } + existing.keys.filter { it < 0 })
            // Loan deletion is limited to this cobro, and skipped without one; loans of other
            // cobros stay.
            if (cobroId > 0) {
                // Temporary loans from addLoan stay until ADD_LOAN succeeds and
                // deleteTemporaryByCode removes them.
                val temporary = loanDao.getAllLoans().filter { it.is_temporary }.map { it.id }
                loanDao.deleteLoansNotInForCobro(cobroId, loans.map { it.id } + temporary)
            }
        }
        // Deletions run after the inserts, so an id both sent and listed as deleted ends up gone.
        body.deleted_clients?.takeIf { it.isNotEmpty() }?.let { clientDao.deleteClientsByIds(it) }
        body.deleted_loans?.takeIf { it.isNotEmpty() }?.let { loanDao.deleteLoansByIds(it) }
    }

    /**
     * Without a cobro there is nothing to ask for. Each of the two requests can fail without
     * stopping the other; only cancellation goes on.
     */
    private suspend fun refreshCobroDetalle(sid: String, cobroId: Int) {
        if (cobroId <= 0) return
        try {
            // Only a successful answer with data replaces the in-memory detail and the copy saved
            // in TokenStore.
            api.getCobroDetalle(sid, cobroId).body()?.takeIf { it.success }?.data?.let {
                cobroDetalle.value = it
                store.saveCobroDetalle(gson.toJson(it))
            }
        } catch (e: Exception) { if (e is CancellationException) throw e }
        try {
            api.getIndividualPlanStatus(sid, cobroId).body()?.let { planStatus.value = it }
        } catch (e: Exception) { if (e is CancellationException) throw e }
    }

    // ── The offline queue ──

    suspend fun syncPendingTransactions() {
        // Clients go before loans so ADD_CLIENT can swap a temporary client id in the loan
        // payloads before ADD_LOAN is sent; payments and visits follow.
        replay(listOf(ADD_CLIENT, ADD_LOAN, PAY_QUOTAS, ADD_ABONO, RECORD_VISIT))
        // Expenses the server took in an earlier day have nothing left to show.
        val startOfToday = dayFormat().let { it.parse(it.format(System.currentTimeMillis()))!!.time }
        // Receives the ids of expenses already SYNCED with a timestamp before today.
        StaleSyncedExpenseDeleter(
            pendingDao.getAll().filter { it.type == ADD_EXPENSE && it.status == SYNCED && it.timestamp < startOfToday }
                .map { it.id }.toSet(), this
        )()
    }

    /**
     * Subsets of the same replay; each also waits for queueLock.
     */
    suspend fun syncPendingLoans() = replay(listOf(ADD_CLIENT, ADD_LOAN))

    suspend fun syncPendingCobros() = replay(listOf(PAY_QUOTAS, ADD_ABONO))

    suspend fun syncPendingVisitas() = replay(listOf(RECORD_VISIT))

    suspend fun deletePendingTransactions(ids: List<Int>) = pendingDao.deleteByIds(ids)

    /**
     * Runs on IO and holds queueLock for the whole pass; without a session nothing is sent and the
     * queue stays as it is.
     */
    private suspend fun replay(types: List<String>) = withContext(Dispatchers.IO) {
        queueLock.withLock {
            val sid = store.getSid()?.takeIf { it.isNotBlank() } ?: return@withLock
            for (type in types) {
                // The queue is read again for each type, so payloads rewritten by
                // replaceTemporaryClient during ADD_CLIENT are seen by ADD_LOAN. FAILED entries
                // are sent again on each pass.
                for (p in pendingDao.getAll().filter { it.type == type && it.status != SYNCED }) {
                    val map: Map<String, Any> = gson.fromJson(p.payload, SyncPendingTransactionsMapType().type)
                    val error = try {
                        // A null result skips the entry without touching it: no status change and
                        // no retry count.
                        send(sid, p, map) ?: continue
                    } catch (e: IOException) {
                        // The server can't be reached: the rest waits for the next round.
                        pendingDao.update(p.copy(retry_count = p.retry_count + 1, error_message = "Sin conexión: ${e.message}", last_attempt = System.currentTimeMillis()))
                        // A network failure stops the whole pass; the entry keeps its status,
                        // gains a retry and the error, and later entries and types wait.
                        return@withLock
                    } catch (e: Exception) {
                        // Any other exception becomes the entry's error text and the pass goes on.
                        e.message ?: e.toString()
                    }
                    // "" means the server took it, so the entry is deleted; any other text marks
                    // it FAILED with one more retry.
                    if (error.isEmpty()) pendingDao.deleteById(p.id)
                    else pendingDao.update(p.copy(status = FAILED, retry_count = p.retry_count + 1, error_message = error, last_attempt = System.currentTimeMillis()))
                }
            }
        }
    }

    /** Sends one queued operation: "" when the server took it, its error otherwise, null to wait. */
    private suspend fun send(sid: String, p: PendingTransactionEntity, map: Map<String, Any>): String? {
        // Gson reads every JSON number as Double, hence the Number cast; a missing or non-number
        // key gives null.
        fun int(key: String) = (map[key] as? Number)?.toInt()
        fun dbl(key: String) = (map[key] as? Number)?.toDouble()
        fun str(key: String) = map[key]?.toString() ?: ""
        // "" on success, else the body's error, then msg, then a text with the HTTP code; a null
        // body with code 500 gives "Error del servidor (500)".
        fun SaveResponse?.error(code: Int) = if (this?.success == true) "" else this?.error ?: this?.msg ?: "Error del servidor ($code)"
        when (p.type) {
            PAY_QUOTAS, ADD_ABONO -> {
                // The queued JSON is sent unchanged, uuid included, as pay first built it.
                val r = if (p.type == PAY_QUOTAS) api.payQuotas(sid, p.payload) else api.addAbono(sid, p.payload)
                val error = r.body().error(r.code())
                // The loan is reloaded so Room holds the server's copy in place of the offline
                // one; a failed reload is ignored.
                if (error.isEmpty()) int("prestamo_id")?.let { try { loadLoanDetail(it) } catch (_: Exception) {} }
                return error
            }
            RECORD_VISIT -> {
                // A missing client id goes as 0, missing text fields as "" and missing coordinates
                // as null.
                val r = api.recordVisit(sid, int("cliente_id") ?: 0, str("motivo"), str("comentario"), dbl("lat"), dbl("lng"))
                return r.body().error(r.code())
            }
            ADD_LOAN -> {
                val clienteId = int("cliente_id") ?: 0
                // A negative id means its ADD_CLIENT hasn't gone through; once it does,
                // replaceTemporaryClient rewrites this payload and a later pass sends it.
                if (clienteId < 0) return null // its client is still in the queue
                val codigo = str("codigo_prestamo")
                val r = api.addLoan(
                    sid, clienteId, int("cobro_id") ?: 0, dbl("valor") ?: 0.0, dbl("interes") ?: 0.0,
                    int("cuotas") ?: 0, str("frecuencia"), str("detalle"), str("fecha_inicio"), codigo
                )
                val error = r.body().error(r.code())
                if (error.isEmpty()) {
                    // The temporary row is found by the codigo_prestamo that addLoan put in both
                    // it and this payload.
                    loanDao.deleteTemporaryByCode(codigo)
                    r.body()?.id?.takeIf { it > 0 }?.let { try { loadLoanDetail(it) } catch (_: Exception) {} }
                }
                return error
            }
            ADD_CLIENT -> {
                val r = api.addClient(
                    sid, int("cobro_id") ?: 0, str("nombre"), str("apellido"), str("cedula"), str("negocio"),
                    str("telefono"), str("direccion"), str("nombre_fiador"), str("telefono_fiador"),
                    dbl("lat"), dbl("lng"), str("codigo_unico")
                )
                val error = r.body().error(r.code())
                val newId = r.body()?.id ?: 0
                val tempId = int("cliente_id") ?: 0
                // Only a temporary (negative) id is replaced, and only when the server returned a
                // positive one.
                if (error.isEmpty() && newId > 0 && tempId < 0) replaceTemporaryClient(tempId, newId)
                return error
            }
            else -> return null
        }
    }

    /** The server gave an offline client its id: its row, loans and queued operations follow. */
    private suspend fun replaceTemporaryClient(tempId: Int, newId: Int) {
        // Room rows are keyed by id, so the row is deleted and inserted again under the new id;
        // without a local row this step does nothing.
        clientDao.getClientById(tempId)?.let {
            clientDao.deleteClientsByIds(listOf(tempId))
            clientDao.insert(it.copy(id = newId))
        }
        loanDao.reassignClientId(tempId, newId)
        // Every queued entry, of any type or status, whose cliente_id is the temporary one gets
        // the server id; -1234 becomes, say, 57.
        for (p in pendingDao.getAll()) {
            val map: Map<String, Any> = gson.fromJson(p.payload, UpdatePendingTransactionsClientIdMapType().type)
            if ((map["cliente_id"] as? Number)?.toInt() == tempId) {
                pendingDao.update(p.copy(payload = gson.toJson(map + ("cliente_id" to newId))))
            }
        }
    }

    /**
     * Only type and payload are set; every other field of the entity keeps its default.
     */
    private suspend fun enqueue(type: String, payload: Map<String, Any?>) {
        pendingDao.insert(PendingTransactionEntity(type = type, payload = gson.toJson(payload)))
    }

    // ── Clients ──

    suspend fun addClient(
        cobroId: Int, nombre: String, apellido: String, cedula: String, negocio: String, telefono: String,
        direccion: String, nombreFiador: String, telefonoFiador: String, lat: Double?, lng: Double?
    ): Result<Int?> = call {
        // sid() throws before the try, so without a session nothing is saved offline and the
        // Result fails.
        val sid = sid()
        // The same code goes into the request, the local row and the queued payload, so a resend
        // carries the same one.
        val codigo = UUID.randomUUID().toString()
        // A new client starts active, with no debt, not paid today, no active loan, no atrasos and
        // an empty cobros_hoy list.
        fun entity(id: Int) = ClientEntity(
            id, cobroId, nombre, apellido, cedula, negocio, telefono, direccion, nombreFiador, telefonoFiador,
            lat, lng, null, "activo", 0.0, false, false, 0, "[]", codigo
        )
        try {
            val body = api.addClient(sid, cobroId, nombre, apellido, cedula, negocio, telefono, direccion, nombreFiador, telefonoFiador, lat, lng, codigo)
                .bodyOrFail({ it.success }, { it.error ?: it.msg })
            // An id of 0 or less stores nothing locally.
            val id = body.id ?: 0
            if (id > 0) clientDao.insert(entity(id).copy(nombre_cobro = store.cobroNameFlow.first()))
            id
        } catch (e: IOException) {
            // Saved here under a temporary id; 0 tells the caller it goes out later.
            val tempId = temporaryId()
            clientDao.insert(entity(tempId).copy(nombre_cobro = store.cobroNameFlow.first()))
            enqueue(ADD_CLIENT, mapOf(
                "cliente_id" to tempId, "cobro_id" to cobroId, "nombre" to nombre, "apellido" to apellido,
                "cedula" to cedula, "negocio" to negocio, "telefono" to telefono, "direccion" to direccion,
                "nombre_fiador" to nombreFiador, "telefono_fiador" to telefonoFiador, "lat" to lat, "lng" to lng,
                "codigo_unico" to codigo
            ))
            0
        }
    }

    /**
     * No offline path: a network failure here is just a failed Result and nothing changes in Room.
     */
    suspend fun updateClient(data: ClientEditData, cliente: ClienteDto): Result<String> = call {
        // The client's own cobro wins; else the current cobro if positive, else null.
        val cobroId = cliente.cobro_id ?: store.getCobroId().takeIf { it > 0 }
        // Coordinates missing from the form keep the client's current ones.
        val lat = data.lat ?: cliente.lat
        val lng = data.lng ?: cliente.lng
        val body = api.updateClient(
            sid(), cliente.id, cobroId, data.nombre, data.apellido, data.cedula, data.negocio, data.telefono,
            data.direccion, data.nombreFiador, data.telefonoFiador, lat, lng
        ).bodyOrFail({ it.success }, { it.error ?: it.message })
        // Room changes only after the server accepted the edit, and only if the row exists.
        clientDao.getClientById(cliente.id)?.let {
            clientDao.insert(it.copy(
                nombre = data.nombre, apellido = data.apellido, cedula = data.cedula, negocio = data.negocio,
                telefono = data.telefono, direccion = data.direccion, nombre_fiador = data.nombreFiador,
                telefono_fiador = data.telefonoFiador, lat = lat, lng = lng, updatedAt = System.currentTimeMillis()
            ))
        }
        body.message ?: "Cliente actualizado"
    }

    suspend fun getClientCupo(clienteId: Int, cobroId: Int): Result<GetCupoResponse> = call {
        api.getClientCupo(sid(), clienteId).bodyOrFail({ it.success }, { it.error })
    }

    suspend fun uploadClientPhoto(clienteId: Int, file: File, tipo: String): Result<String> = call {
        val text = "text/plain".toMediaTypeOrNull()
        // The answer's url, else its foto, goes to the column chosen by tipo; any other tipo
        // updates the general photo. Every form field is sent as text/plain.
        val body = api.uploadClientPhoto(
            sid().toRequestBody(text), clienteId.toString().toRequestBody(text), tipo.toRequestBody(text), photoPart(file)
        ).bodyOrFail({ it.success }, { it.error ?: it.msg })
        (body.url ?: body.foto)?.let { url ->
            when (tipo) {
                "cedula" -> clientDao.updateClientPhotoCedula(clienteId, url)
                "cara" -> clientDao.updateClientPhotoCara(clienteId, url)
                "casa" -> clientDao.updateClientPhotoCasa(clienteId, url)
                else -> clientDao.updateClientPhoto(clienteId, url)
            }
        }
        body.msg ?: "Foto subida"
    }

    /** The collector's own photo: "OK", or the reason it failed. */
    suspend fun uploadPhoto(file: File): String = call {
        // Any failure, network or server, becomes its message, or the fallback text when it has
        // none.
        api.uploadProfilePhoto(photoPart(file)).bodyOrFail({ it.success }, { it.error ?: it.msg })
    }.fold({ "OK" }, { it.message ?: "Error al subir la foto" })

    private fun photoPart(file: File) =
        MultipartBody.Part.createFormData("foto", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))

    suspend fun recordVisit(clienteId: Int, motivo: String, comentario: String?, lat: Double?, lng: Double?): Result<String> = call {
        val sid = sid()
        // Coordinates not given come from LocationHolder, and those resolved values are what gets
        // queued.
        val la = lat ?: LocationHolder.lat
        val ln = lng ?: LocationHolder.lng
        try {
            val body = api.recordVisit(sid, clienteId, motivo, comentario ?: "", la, ln).bodyOrFail({ it.success }, { it.error ?: it.msg })
            body.msg ?: "Novedad registrada"
        } catch (e: IOException) {
            // The caller gets OFFLINE as a successful result; the visit goes out with the next
            // replay.
            enqueue(RECORD_VISIT, mapOf("cliente_id" to clienteId, "motivo" to motivo, "comentario" to (comentario ?: ""), "lat" to la, "lng" to ln))
            OFFLINE
        }
    }

    // ── Route order, kept per cobro ──

    suspend fun getCustomRouteOrder(): List<Int> = routeOrders()[store.getCobroId().toString()]
        ?.let { it as? List<*> }?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()

    /**
     * The order is stored under the current cobro's id as text, and other cobros' orders are kept:
     * {"3":[5,2]} plus cobro 4 gives {"3":[5,2],"4":[...]}.
     */
    suspend fun saveCustomRouteOrder(orderIds: List<Int>) {
        store.saveManualRouteOrder(gson.toJson(routeOrders() + (store.getCobroId().toString() to orderIds)))
    }

    /**
     * Unreadable JSON counts as no orders, so the next save writes a new map. Gson reads the ids
     * back as Double, which getCustomRouteOrder turns into Int.
     */
    private suspend fun routeOrders(): Map<String, Any> =
        store.getManualRouteOrder()?.let { json -> try { gson.fromJson<Map<String, Any>>(json, MapTypeToken().type) } catch (_: Exception) { null } } ?: emptyMap()

    /** The cobro's clients in the saved route order; those not in it follow in their own order. */
    suspend fun getManualRouteClients(): List<ClienteDto> = clients.first().inRouteOrder(getCustomRouteOrder())

    // ── Loans ──

    suspend fun loadClientAccounts(clienteId: Int): Result<ClienteCuentasResponse> = call {
        // Any row the lookup already finds is left as it is; only unknown loans are inserted as
        // summaries under this client.
        val body = api.clientAccounts(sid(), clienteId).bodyOrFail({ it.success }, { it.error })
        // Loans not known here yet are kept as summaries until their detail comes.
        body.activos.orEmpty().forEach { if (loanDao.getLoanByIdIncludeDeleted(it.id) == null) loanDao.insert(it.toEntity(clienteId)) }
        body
    }

    /** The client's active loans from Room, the one most owed first. */
    suspend fun getLocalClientAccounts(clienteId: Int): ClienteCuentasResponse? = try {
        // Only loans with debt above 0.01 and an active state, best first; a null estado shows as
        // "activo".
        val activos = loanDao.getLoansByClientId(clienteId).filter { isActive(it) }.sortedWith(bestActiveLoanOrder)
            .map { PrestamoResumenDto(it.id, it.codigo_prestamo, it.fecha_prestamo, it.monto, it.deuda, it.estado ?: "activo") }
        // The cobro's default cupo goes in only when above 0; any exception gives null instead of
        // a response.
        ClienteCuentasResponse(true, activos, store.getCobroCupoDefault().takeIf { it > 0 }, null)
    } catch (e: Exception) { null }

    suspend fun loadLoanDetail(prestamoId: Int): Result<PrestamoDetalleData> = call {
        // The ok check requires non-null data, so the !! only runs after that check has passed.
        val data = api.loanDetail(sid(), prestamoId).bodyOrFail({ it.success && it.data != null }, { it.error }).data!!
        val existing = loanDao.getLoanByIdIncludeDeleted(prestamoId)
        // The id of the client the row already belongs to, if any, is handed to toEntity.
        val entity = data.toEntity(existing?.cliente_id)
        // A detail with no cobro keeps the existing row's cobro, else takes the current one if
        // positive.
        loanDao.insert(if (entity.cobro_id == null) entity.copy(cobro_id = existing?.cobro_id ?: store.getCobroId().takeIf { it > 0 }) else entity)
        data
    }

    suspend fun getLocalLoanDetail(prestamoId: Int): PrestamoDetalleData? =
        try { loanDao.getLoanById(prestamoId)?.toDto() } catch (e: Exception) { null }

    suspend fun addLoan(
        clienteId: Int, cobroId: Int, valor: Double, interes: Double, cuotas: Int, frecuencia: String,
        detalle: String, fechaInicio: String
    ): Result<Int?> = call {
        val sid = sid()
        val codigo = UUID.randomUUID().toString()
        // Only a server client id goes online; a temporary client's loan goes straight to the
        // queue, as it must wait for that client anyway.
        if (clienteId > 0) {
            try {
                val body = api.addLoan(sid, clienteId, cobroId, valor, interes, cuotas, frecuencia, detalle, fechaInicio, codigo)
                    .bodyOrFail({ it.success }, { it.error ?: it.msg })
                val id = body.id ?: 0
                // The detail reload is best effort; the new id is returned even if it fails.
                if (id > 0) try { loadLoanDetail(id) } catch (_: Exception) {}
                return@call id
            } catch (e: IOException) {}
        }
        // Offline, or its client is still in the queue: a temporary loan shows it until then.
        val client = clientDao.getClientById(clienteId)
        // valor 100000 at interes 20 gives 120000; with 24 cuotas each is 5000.00, and with 0
        // cuotas the whole total is one.
        val total = valor * (1 + interes / 100.0)
        // The temporary row carries the client's data from Room and shares the codigo with the
        // queued payload.
        loanDao.insert(LoanEntity(
            temporaryId(), clienteId, cobroId, null, codigo, client?.cedula,
            client?.let { listOfNotNull(it.nombre, it.apellido).joinToString(" ").trim() }, client?.negocio,
            client?.telefono, client?.direccion, fechaInicio, null, money(valor), cuotas, money(interes),
            money(if (cuotas > 0) total / cuotas else total), "0", money(total), 0, client?.lat, client?.lng,
            null, null, null, null, "activo", is_temporary = true
        ))
        // The client's name and cedula travel in the payload with the loan fields.
        enqueue(ADD_LOAN, mapOf(
            "cliente_id" to clienteId, "cobro_id" to cobroId, "valor" to valor, "interes" to interes, "cuotas" to cuotas,
            "frecuencia" to frecuencia, "detalle" to detalle, "fecha_inicio" to fechaInicio, "codigo_prestamo" to codigo,
            "nombre" to client?.nombre, "apellido" to client?.apellido, "cedula" to client?.cedula
        ))
        // 0 tells the caller the loan is queued rather than created.
        0
    }

    suspend fun confirmCuotas(prestamoId: Int, cuotas: List<Int>, lat: Double?, lng: Double?): Result<String> =
        pay(PAY_QUOTAS, prestamoId, mapOf("cuotas_ids" to cuotas), lat, lng)

    suspend fun addAbono(prestamoId: Int, monto: Double, lat: Double?, lng: Double?): Result<String> =
        pay(ADD_ABONO, prestamoId, mapOf("monto" to monto), lat, lng)

    /**
     * One path for cuotas and abonos: the same JSON is sent now or queued, so a resend carries the
     * same uuid.
     */
    private suspend fun pay(type: String, prestamoId: Int, values: Map<String, Any>, lat: Double?, lng: Double?): Result<String> = call {
        val sid = sid()
        // From the local loan; null when the loan isn't in Room, and then the client's paid flag
        // isn't set.
        val clienteId = loanDao.getLoanById(prestamoId)?.cliente_id
        // The uuid lets the server take a resent payment only once.
        val payload = gson.toJson(mapOf("prestamo_id" to prestamoId, "cliente_id" to clienteId, "uuid" to UUID.randomUUID().toString()) + values +
            mapOf("lat" to (lat ?: LocationHolder.lat), "lng" to (lng ?: LocationHolder.lng)))
        try {
            // type picks the endpoint; the rest is the same for both kinds of payment.
            val r = if (type == PAY_QUOTAS) api.payQuotas(sid, payload) else api.addAbono(sid, payload)
            val body = r.bodyOrFail({ it.success }, { it.error ?: it.msg })
            // Marks the client as paid today without waiting for a sync.
            clienteId?.let { clientDao.updateClientPaidStatusById(it, true) }
            try { loadLoanDetail(prestamoId) } catch (_: Exception) {}
            body.msg ?: if (type == PAY_QUOTAS) "Pago registrado" else "Abono registrado"
        } catch (e: IOException) {
            // Queued with the payload already built, uuid and coordinates included.
            pendingDao.insert(PendingTransactionEntity(type = type, payload = payload))
            // The stored loan is changed right away so the screens show the payment.
            loanDao.getLoanById(prestamoId)?.let { loanDao.insert(it.paidOffline(values)) }
            OFFLINE
        }
    }

    /**
     * The stored loan with a payment that waits in the queue: the cuotas paid today, or the abono,
     * taken from the saldo. The next sync brings the server's copy in its place.
     */
    private fun LoanEntity.paidOffline(values: Map<String, Any>): LoanEntity {
        // The payment time uses Bogotá time, like the other dates in this code.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TZ_BOGOTA }.format(System.currentTimeMillis())
        val valorCuota = parseMoneyGlobal(valor_cuota)
        val ids = values["cuotas_ids"] as? List<*>
        val detail = toDto()
        // Only listed cuotas not yet "pagado" (case aside) count; an abono has no cuotas_ids, so
        // none do.
        val paid = detail.cuotas_list.orEmpty().filter { ids?.contains(it.id) == true && !it.estado.equals("pagado", true) }.map { it.id }
        // An abono's monto, else the cuota value times the cuotas paid: valor_cuota "5000.00" with
        // ids [11,12,13], 12 already paid, gives 10000.
        val monto = values["monto"] as? Double ?: valorCuota * paid.size
        // The debt never goes below 0; abonos and the abonos list change only for an abono, and
        // deuda "30000.00" minus 10000 becomes "20000.00".
        return copy(
            deuda = money((parseMoneyGlobal(deuda) - monto).coerceAtLeast(0.0)),
            abonos = if (ids == null) money(parseMoneyGlobal(abonos) + monto) else abonos,
            cuotas_list_json = gson.toJson(detail.cuotas_list?.map {
                // Each newly paid cuota records the loan's cuota value as the amount paid.
                if (it.id in paid) it.copy(estado = "pagado", fecha_pago = now, monto_pagado = money(valorCuota)) else it
            }),
            abonos_list_json = if (ids == null) gson.toJson(detail.abonos_list.orEmpty() + AbonoDto(monto = money(monto), fecha_registro = now)) else abonos_list_json
        )
    }

    /**
     * Online only; a network failure is a failed Result.
     */
    suspend fun addMulta(prestamoId: Int, monto: Double, detalle: String): Result<String> = call {
        val body = api.addMulta(sid(), prestamoId, monto, detalle).bodyOrFail({ it.success }, { it.error ?: it.msg })
        try { loadLoanDetail(prestamoId) } catch (_: Exception) {}
        body.msg ?: "Multa registrada"
    }

    suspend fun editAbonoIndividual(prestamoId: Int, abonoId: Int, monto: Double, fecha: String?): Result<String> = call {
        // The request runs inside call, so a network error becomes a failed Result; action returns
        // the server's message or the fixed text.
        action(ClientsRepositoryEditAbonoIndividual(sid(), abonoId, monto, fecha)(), "Abono actualizado")
    }

    suspend fun deleteAbonoIndividual(prestamoId: Int, abonoId: Int): Result<String> = call {
        action(ClientsRepositoryDeleteAbonoIndividual(sid(), abonoId)(), "Abono eliminado")
    }

    suspend fun editMultaIndividual(prestamoId: Int, multaId: Int, monto: Double, detalle: String?): Result<String> = call {
        action(ClientsRepositoryEditMultaIndividual(sid(), multaId, monto, detalle)(), "Multa actualizada")
    }

    suspend fun deleteMultaIndividual(prestamoId: Int, multaId: Int): Result<String> = call {
        action(ClientsRepositoryDeleteMultaIndividual(sid(), multaId)(), "Multa eliminada")
    }

    suspend fun undoLastPaidCuotaIndividual(prestamoId: Int): Result<String> = call {
        action(undoLastPaidCuotaIndividualCall(sid(), prestamoId), "Cuota desmarcada")
    }

    /**
     * Shared check for the individual edit and delete answers: the error, else message, on
     * rejection; message, else done, on success.
     */
    private fun action(r: Response<com.lorsario.cobrosnative1.data.remote.IndividualActionResponse>, done: String) =
        r.bodyOrFail({ it.success }, { it.error ?: it.message }).message ?: done

    // ── Liquidation and inyecciones ──

    suspend fun generateIndividualLiquidation(retiro: Double): Result<String> = call {
        // After a liquidation the cobro detail and plan status are fetched again so the caja
        // figures follow.
        val sid = sid()
        val cobroId = store.getCobroId()
        val body = api.liquidateIndividual(sid, cobroId, retiro = retiro).bodyOrFail({ it.success }, { it.error ?: it.message })
        refreshCobroDetalle(sid, cobroId)
        body.message ?: "Liquidación generada"
    }

    /**
     * The Result is dropped: on failure the inyecciones list keeps its last value and nothing is
     * reported.
     */
    suspend fun refreshInyecciones() {
        call { inyeccionesAnswer(api.listInyeccionesIndividual(sid(), store.getCobroId())) }
    }

    // An inyección changes the caja: the figures are refreshed afterwards, as after a liquidation.
    suspend fun addInyeccion(monto: Double, detalle: String): Result<String> = call {
        // The refresh runs only after bodyOrFail has accepted the answer; a failed refresh does
        // not change the result.
        inyeccionesAnswer(api.addInyeccionIndividual(sid(), store.getCobroId(), monto, detalle))
            .also { refreshCobroDetalle(sid(), store.getCobroId()) }.message ?: "Inyección registrada"
    }

    suspend fun deleteInyeccion(id: Int): Result<String> = call {
        inyeccionesAnswer(api.deleteInyeccionIndividual(sid(), store.getCobroId(), id))
            .also { refreshCobroDetalle(sid(), store.getCobroId()) }.message ?: "Inyección eliminada"
    }

    /**
     * An answer without data leaves the current list.
     */
    private fun inyeccionesAnswer(r: Response<InyeccionesResponse>): InyeccionesResponse =
        r.bodyOrFail({ it.success }, { it.message }).also { b -> b.data?.let { _inyecciones.value = it } }

    // ── The cobro's settings ──

    /** Saves the cobro's loan defaults on the server and here; throws with the reason otherwise. */
    suspend fun saveCobroSettings(
        cupoDefault: Double, interes: Double, usarInteresMensual: Boolean, interesMensual: Double,
        cuotas: Int, cuotasSemanal: Int, frecuencias: List<String>
    ) {
        // Sent and stored as one comma-joined string.
        val frec = frecuencias.joinToString(",")
        // Not wrapped in call: a missing session, network or server error is thrown to the caller.
        withContext(Dispatchers.IO) {
            api.saveCobroConfigIndividual(
                sid(), store.getCobroId(), cupoDefault, interes, if (usarInteresMensual) 1 else 0, interesMensual,
                cuotas, cuotasSemanal, frec
            ).bodyOrFail({ it.success }, { it.error ?: it.msg })
        }
        // Local settings change only after the server accepted them.
        store.dataStore.edit {
            it.setCobroCupoDefault(cupoDefault); it.setCobroInteres(interes)
            it.setCobroUsarInteresMensual(if (usarInteresMensual) 1 else 0); it.setCobroInteresMensual(interesMensual)
            it.setCobroCuotas(cuotas); it.setCobroCuotasSemanal(cuotasSemanal); it.setCobroFrecuenciasPermitidas(frec)
        }
    }

    /** saveCobroSettings for the profile form: null when saved, else the reason. */
    suspend fun triggerConfigCobro(
        cupo: Double, interes: Double, cuotas: Int, cuotasSemanal: Int?, frecuenciasPermitidas: List<String>,
        usarInteresMensual: Boolean, interesMensual: Double?
    ): String? = try {
        // When the monthly rate isn't used it is saved as 0, whatever was given.
        saveCobroSettings(
            cupo, interes, usarInteresMensual, if (usarInteresMensual) interesMensual ?: 0.0 else 0.0,
            cuotas, cuotasSemanal ?: 0, frecuenciasPermitidas
        )
        null
    } catch (e: CancellationException) {
        // Cancellation goes on, so a cancelled save is not shown as an error message.
        throw e
    } catch (e: Exception) {
        e.message ?: "No se pudo guardar la configuración"
    }

    // ── Helpers ──

    private class ServerError(message: String) : Exception(message)

    /**
     * A blank session counts as none; the ServerError ends any call block as a failure.
     */
    private suspend fun sid(): String = store.getSid()?.takeIf { it.isNotBlank() } ?: throw ServerError("Sesión no iniciada")

    /**
     * HTTP failure or a null body gives a message with the code; a 200 with success=false and no
     * error text gives the generic rejection.
     */
    private fun <T> Response<T>.bodyOrFail(ok: (T) -> Boolean, error: (T) -> String?): T {
        val b = body()
        if (!isSuccessful || b == null) throw ServerError("Error del servidor (${code()})")
        if (!ok(b)) throw ServerError(error(b) ?: "El servidor rechazó la operación")
        return b
    }

    /**
     * Everything inside runs on IO; cancellation is thrown again so the coroutine still stops.
     */
    private suspend fun <T> call(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Always between -1 and -1000000000: millis ending in 123456789 give -123456790.
     */
    private fun temporaryId(): Int = -1 - (System.currentTimeMillis() % 1_000_000_000L).toInt()

    /**
     * Two decimals with a dot, as Locale.US formats them: 5000.0 becomes "5000.00".
     */
    private fun money(v: Double) = String.format(Locale.US, "%.2f", v)

    /**
     * Debt above 0.01 and a state of null, activo or vigente, case aside.
     */
    private fun isActive(l: LoanEntity): Boolean {
        val estado = l.estado?.lowercase()
        return parseMoneyGlobal(l.deuda) > 0.01 && (estado == null || estado == "activo" || estado == "vigente")
    }

    /**
     * Server values win; local ones fill gaps. photoUrl always comes from the existing row, as the
     * answer doesn't carry it.
     */
    private fun ClienteDto.toEntity(cobroId: Int, existing: ClientEntity?) = ClientEntity(
        id, cobro_id ?: existing?.cobro_id ?: cobroId.takeIf { it > 0 }, nombre, apellido, cedula, negocio, telefono,
        direccion, nombre_fiador, telefono_fiador, lat, lng, nombre_cobro, estado, saldo_deudor, ha_pagado_hoy,
        has_active_loan, atraso_count, gson.toJson(cobros_hoy), codigo_unico ?: existing?.codigoUnico,
        existing?.photoUrl, foto_casa_url ?: existing?.photoUrlCasa, foto_cara_url ?: existing?.photoUrlCara,
        foto_cedula_url ?: existing?.photoUrlCedula, System.currentTimeMillis()
    )

    /**
     * cobros_hoy_json that can't be read becomes an empty list.
     */
    private fun ClientEntity.toDto() = ClienteDto(
        id, nombre, apellido, cedula, negocio, telefono, direccion, nombre_fiador, telefono_fiador, lat, lng,
        cobro_id, nombre_cobro, codigoUnico, estado, saldo_deudor, hasPaid, has_active_loan, atraso_count,
        cobros_hoy_json?.let { try { gson.fromJson<List<CuotaDto>>(it, ToDtoCuotasType().type) } catch (_: Exception) { null } }.orEmpty(),
        photoUrlCedula, photoUrlCara, photoUrlCasa
    )

    /**
     * These type and status texts are stored in the pending rows; renaming one leaves rows already
     * queued under the old text unmatched.
     */
    companion object {
        private const val PAY_QUOTAS = "PAY_QUOTAS"
        private const val ADD_ABONO = "ADD_ABONO"
        private const val RECORD_VISIT = "RECORD_VISIT"
        private const val ADD_LOAN = "ADD_LOAN"
        private const val ADD_CLIENT = "ADD_CLIENT"
        private const val ADD_EXPENSE = "ADD_EXPENSE"
        private const val SYNCED = "SYNCED"
        private const val FAILED = "FAILED"
        // Returned as a successful result when an operation was queued instead of sent.
        private const val OFFLINE = "Sin conexión: se guardó y se enviará al volver la conexión"

        // The one zone for "today" in the queue, the offline payment time and the default of
        // dayFormat.
        private val TZ_BOGOTA: TimeZone = TimeZone.getTimeZone("America/Bogota")

        // A new formatter on each call, as SimpleDateFormat keeps mutable state.
        private fun dayFormat(tz: TimeZone = TZ_BOGOTA) = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = tz }

        // Unlike parseMoneyGlobal, unreadable input gives null, not 0.
        private val parseAmount: (Any?) -> Double? = { v ->
            if (v is Number) v.toDouble() else CurrencyUtils.parseFlexibleNumber(v?.toString())
        }

        /** Most owed first, then the bigger cuota, then the newest. */
        private val bestActiveLoanOrder: Comparator<LoanEntity> = ClientsRepositoryPickBestActiveLoanById(
            ClientsRepositoryPickBestActiveLoanByValorCuota(ClientsRepositoryPickBestActiveLoanComparator(parseAmount), parseAmount),
            true
        )

        /** Lower case, without accents, spaces or signs: "José Pérez" and "JOSEPEREZ" meet. */
        fun normalizeForResults(s: String?): String =
            stripAccents(s ?: "").lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

        /** Lower case, without accents, words kept apart by one space. */
        fun normNameForResults(s: String?): String =
            stripAccents(s ?: "").lowercase(Locale.ROOT).trim().split(Regex("\\s+")).joinToString(" ")

        // NFD splits "é" into "e" and a combining mark, which \p{Mn} then drops: "José" becomes
        // "Jose".
        private fun stripAccents(s: String) =
            Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

        // Unreadable or null text counts as 0.
        fun parseMoneyForResults(s: String?): Double = CurrencyUtils.parseFlexibleNumber(s) ?: 0.0

        /**
         * The loan a server line belongs to when it names none: by cedula, else by full name, else by
         * the first word of the name. Among several, active ones first and one whose cuota is the
         * amount paid, else the one most owed.
         */
        fun findLoanIdByContext(
            loansByCedula: Map<String, List<LoanEntity>>,
            loansByClientName: Map<String, List<LoanEntity>>,
            loansByClientNamePart: Map<String, List<LoanEntity>>,
            nombre: String?,
            apellido: String?,
            cedula: String?,
            monto: Double,
            preferActive: Boolean
        ): Int? {
            // Combined, trimmed and single-spaced: " José " and "PÉREZ  Gómez" give "jose perez
            // gomez".
            val fullName = normNameForResults(listOfNotNull(nombre, apellido).joinToString(" "))
            // Cedula is tried first, then full name, then the first word of nombre only; an empty
            // list counts as no match.
            val candidates = cedula?.let { loansByCedula[normalizeForResults(it)] }?.takeIf { it.isNotEmpty() }
                ?: loansByClientName[fullName]?.takeIf { it.isNotEmpty() }
                ?: loansByClientNamePart[normNameForResults(nombre).split(" ").first()]?.takeIf { it.isNotEmpty() }
                ?: return null
            // With preferActive, loans owing more than 0.01 go first; if none do, every candidate
            // stays.
            val pool = if (preferActive) candidates.filter { parseAmount(it.deuda)?.let { d -> d > 0.01 } == true }.ifEmpty { candidates } else candidates
            // Loans whose cuota is within 0.01 of the paid amount win when there are any.
            val byCuota = pool.filter { l -> parseAmount(l.valor_cuota)?.let { kotlin.math.abs(it - monto) < 0.01 } == true }
            // A temporary loan (id 0 or less) that comes out first gives null.
            return byCuota.ifEmpty { pool }.sortedWith(bestActiveLoanOrder).first().id.takeIf { it > 0 }
        }

        /** A client who paid counts as paid and as visited. */
        fun addPaidClient(visited: MutableSet<String>, paid: MutableSet<String>, key: String?) {
            // A null or blank key adds nothing to either set.
            if (key.isNullOrBlank()) return
            visited.add(key)
            paid.add(key)
        }

        fun addVisitedClient(visited: MutableSet<String>, key: String) {
            if (key.isNotBlank()) visited.add(key)
        }

        // Whole numbers below 100000000000 are taken as seconds and multiplied by 1000, so
        // 1700000000 becomes 1700000000000.
        fun parseServerDateToMillis(tz: TimeZone, s: String?): Long? {
            val text = s?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            text.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
            // Longer patterns first: parse reads from the start and ignores extra text, so
            // "yyyy-MM-dd" alone would drop the time.
            for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
                try {
                    return SimpleDateFormat(pattern, Locale.US).apply { timeZone = tz }.parse(text)?.time
                } catch (_: Exception) {}
            }
            // null when no pattern fits.
            return null
        }

        // todayStr must be yyyy-MM-dd in the same zone as tz.
        fun isDateToday(todayStr: String, tz: TimeZone, date: String?): Boolean =
            parseServerDateToMillis(tz, date)?.let { dayFormat(tz).format(it) == todayStr } ?: false

        /** Whether the moment comes after the last liquidation (always, when there was none). */
        fun isAfterLiquidada(liquidadaMillis: Long, tz: TimeZone, date: String?): Boolean {
            // With no liquidation on record every moment counts as after it.
            if (liquidadaMillis <= 0L) return true
            // A date that can't be read counts as not after.
            return (parseServerDateToMillis(tz, date) ?: return false) >= liquidadaMillis
        }

        /** The url with the session id as its sid parameter. */
        fun withSidInUrl(url: String, sid: String?): String? {
            // A blank url gives null; a url that already has sid, or no sid to add, comes back
            // unchanged.
            if (url.isBlank()) return null
            if (sid.isNullOrBlank() || Regex("[?&]sid=").containsMatchIn(url)) return url
            // "a/foto.jpg" becomes "a/foto.jpg?sid=abc", and "a?x=1" becomes "a?x=1&sid=abc"; the
            // sid is URL-encoded.
            return url + (if ('?' in url) "&" else "?") + "sid=" + URLEncoder.encode(sid, "UTF-8")
        }
    }
}

/** The clients in the given route order; those not in it follow in their own order. */
internal fun List<ClienteDto>.inRouteOrder(order: List<Int>): List<ClienteDto> {
    // A duplicated id takes its last position in the order.
    val position = order.withIndex().associate { it.value to it.index }
    // sortedBy is stable, so clients not in the order keep their relative order at the end: order
    // [7,3] over [3,9,7,4] gives [7,3,9,4].
    return sortedBy { position[it.id] ?: Int.MAX_VALUE }
}
