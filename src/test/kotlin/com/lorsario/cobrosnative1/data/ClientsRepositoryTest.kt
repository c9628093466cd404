/*
 * Exercises ClientsRepository against the BackendStub server and an in-memory Room database: full
 * and incremental syncs, offline queues, results totals, per-cobro settings and the static parsing
 * helpers. setUp seeds a user, saves its session and cobro into a cleared TokenStore and only then
 * builds the repository, so every call runs as that user on that cobro. Offline cases stop the
 * server mid-test and restart it; tearDown restarts it too, so a failed test never leaves it down
 * for the next one.
 */
package com.lorsario.cobrosnative1.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.ClientEntity
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub
import stubs.backend.Cobro
import stubs.backend.User
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ClientsRepositoryTest {
    private lateinit var stub: BackendStub
    private lateinit var db: AppDatabase
    private lateinit var store: TokenStore
    private lateinit var repo: ClientsRepository
    private lateinit var user: User
    private lateinit var cobro: Cobro

    /**
     * Formatted in the Bogota zone, the same zone the date assertions pass, so dates seeded with
     * this value count as today at any hour.
     */
    private val today: String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("America/Bogota") }.format(System.currentTimeMillis())

    @Before
    fun setUp() = runBlocking {
        stub = BackendStub.ensureStarted()
        stub.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        store = TokenStore(context)
        store.clearAll()
        // nanoTime keeps the email unique, since this class does not reset the server between
        // tests.
        user = stub.seedUser("Carla Díaz", "carla${System.nanoTime()}@correo.co", "secreta123")
        cobro = stub.cobroOf(user)
        store.saveSid(stub.session(user))
        store.saveCobroInfo(cobro.id, cobro.nombre)
        // Built after the session and cobro are saved, so the repository finds them in the store.
        repo = ClientsRepository(store, db)
    }

    @After
    fun tearDown() {
        stub.start()
        db.close()
    }

    @Test
    fun syncFillsRoomThenA304KeepsItUntilTheCobroChanges() = runBlocking {
        val ana = stub.seedClient(cobro, "Ana", "Ruiz", cedula = "111")
        val loan = stub.seedLoan(ana, 100000.0, cuotas = 10)

        // The first sync must fill Room with the client, its loan and all ten cuotas, plus the
        // currency code and a sync time.
        assertTrue(repo.syncClients().isSuccess)
        val client = repo.clients.first().single()
        assertEquals("Ana", client.nombre)
        assertTrue(client.has_active_loan)
        val local = repo.getLocalLoanDetail(loan.id)!!
        assertEquals(10, local.cuotas_list!!.size)
        assertEquals("120000", local.deuda)
        assertEquals("COP", repo.currencyCode.first())
        assertTrue(repo.lastSync.first() > 0)

        // Renamed on the server without a new version: the ETag still matches, the answer is 304.
        stub.client(ana.id)!!.apply { nombre = "Anita"; updatedAt += 100 }
        assertTrue(repo.syncClients().isSuccess)
        // The rename did not reach Room, because the answer was 304.
        assertEquals("Ana", repo.clients.first().single().nombre)

        stub.seedClient(cobro, "Beto", cedula = "222")
        assertTrue(repo.syncClients().isSuccess)
        // Adding a client changes the answer, so this sync brings the new client and the earlier
        // rename together.
        assertEquals(listOf("Anita", "Beto"), repo.clients.first().map { it.nombre }.sorted())
    }

    @Test
    fun fullSyncDropsWhatTheServerNoLongerHasButAnIncrementalOneKeepsIt() = runBlocking {
        val ana = stub.seedClient(cobro, "Ana", cedula = "111")
        stub.seedClient(cobro, "Beto", cedula = "222")
        assertTrue(repo.syncClients().isSuccess)
        stub.clients.remove(ana)
        cobro.version++

        assertTrue(repo.syncLight().isSuccess)
        // The incremental sync keeps clients missing from the answer, so both stay; only the
        // forced full sync drops the removed one.
        assertEquals(2, repo.clients.first().size)
        assertTrue(repo.forceFullSyncCurrentCobro().isSuccess)
        assertEquals(listOf("Beto"), repo.clients.first().map { it.nombre })
    }

    @Test
    fun resultsAddPendingPaymentsToWhatLocalLoansSay() = runBlocking {
        val cuotas = listOf(
            CuotaDto(101, 1, estado = "pagado", monto_pagado = "12000", fecha_pago = "$today 09:00:00"),
            CuotaDto(102, 2), CuotaDto(103, 3)
        )
        // Room holds one client and one loan dated today whose cuotas are the list above: cuota
        // 101 paid today for 12000, cuotas 102 and 103 still open.
        db.clientDao().insert(ClientEntity(1, cobro.id, "Ana", "Ruiz", "111", null, null, null, null, null, null, null,
            cobro.nombre, "activo", 96000.0, false, true, 0, "[]", null))
        db.loanDao().insert(LoanEntity(10, 1, cobro.id, null, "P1", "111", "Ana Ruiz", null, null, null, today, null,
            "100000", 10, "20", "12000", "0", "96,000", 0, null, null, Gson().toJson(cuotas), "[]", "[]", "0", "activo"))
        // The queued PAY_QUOTAS names cuotas 102 and 103 of loan 10, which the results must count
        // although Room still shows them open.
        db.pendingTransactionDao().insert(PendingTransactionEntity(type = "PAY_QUOTAS",
            payload = """{"prestamo_id":10,"cliente_id":1,"cuotas_ids":[102,103]}"""))
        store.saveLastCaja(50000.0)

        val r = repo.results.first()
        // Today's collected amount is the 12000 already paid plus the two queued cuotas, 24000 at
        // 12000 each; the caja is the saved 50000 plus the queued 24000.
        assertEquals(12000.0 + 24000.0, r.dailySummary[0].amount, 0.001)
        // The loan is dated today, so its 100000 counts as lent today.
        assertEquals(100000.0, r.dailySummary[1].amount, 0.001)
        assertEquals(50000.0 + 24000.0, r.cajaActual, 0.001)
        assertEquals(12000.0, r.estimadoCobrar, 0.001)
        assertEquals(1, r.paidClientsCount)
        assertEquals(1, r.totalClientsCount)
        assertEquals(cobro.nombre, r.cobroName)
        // The queued payment also shows the client as paid today.
        assertTrue(repo.clients.first().single().ha_pagado_hoy)
    }

    @Test
    fun aPaymentMadeWhileTheServerIsDownIsQueuedAndSentLater() = runBlocking {
        val ana = stub.seedClient(cobro, "Ana", cedula = "111")
        val loan = stub.seedLoan(ana, 100000.0, cuotas = 10)
        assertTrue(repo.syncClients().isSuccess)
        val cuotaId = loan.cuotas[0].id

        stub.stop()
        // With the server stopped the payment still succeeds, with a message saying it was saved
        // without connection.
        val paid = repo.confirmCuotas(loan.id, listOf(cuotaId), null, null)
        assertTrue(paid.getOrThrow().startsWith("Sin conexión"))
        // A send attempt while the server is down keeps the row PENDING, counts one retry and
        // records the error.
        repo.syncPendingTransactions()
        val waiting = repo.pendingTransactions.first().single()
        assertEquals("PENDING", waiting.status)
        assertEquals(1, waiting.retry_count)
        assertNotNull(waiting.error_message)

        stub.start()
        // With the server back the queue empties, the server marks the cuota paid and the local
        // copy shows it as pagado.
        repo.syncPendingTransactions()
        assertTrue(repo.pendingTransactions.first().isEmpty())
        assertTrue(loan.cuotas[0].pagada)
        assertEquals("pagado", repo.getLocalLoanDetail(loan.id)!!.cuotas_list!![0].estado)

    }

    @Test
    fun aRefusedOperationIsNotQueuedAndAQueuedOneTheServerRefusesKeepsItsError() = runBlocking {
        val ana = stub.seedClient(cobro, "Ana", cedula = "111")
        val loan = stub.seedLoan(ana, 1000.0, cuotas = 2)
        assertTrue(repo.syncClients().isSuccess)

        // Online, the server's refusal comes back as a failure carrying its message, and nothing
        // is queued.
        val refused = repo.addAbono(loan.id, 999999.0, null, null)
        assertEquals("El abono supera la deuda", refused.exceptionOrNull()?.message)
        assertTrue(repo.pendingTransactions.first().isEmpty())

        stub.stop()
        // Offline the same abono is accepted locally and queued.
        assertTrue(repo.addAbono(loan.id, 999999.0, null, null).isSuccess)
        stub.start()
        repo.syncPendingCobros()
        val failed = repo.pendingTransactions.first().single()
        // When sent, the server refuses it; the row stays as FAILED with the server's message
        // instead of being removed.
        assertEquals("FAILED", failed.status)
        assertEquals("El abono supera la deuda", failed.error_message)
        assertEquals(1, failed.retry_count)
    }

    @Test
    fun aClientAndItsLoanMadeOfflineReachTheServerInOrder() = runBlocking {
        stub.stop()
        val added = repo.addClient(cobro.id, "Luis", "Mora", "333", "Tienda", "300", "Calle 1", "", "", null, null)
        // Offline the call returns 0 and the client gets a negative temporary id.
        assertEquals(0, added.getOrThrow())
        val tempId = repo.clients.first().single().id
        assertTrue(tempId < 0)
        // The loan can hang from the temporary id, and the local accounts show it as active.
        assertEquals(0, repo.addLoan(tempId, cobro.id, 50000.0, 20.0, 10, "diario", "", today).getOrThrow())
        assertEquals(1, repo.getLocalClientAccounts(tempId)!!.activos!!.size)

        stub.start()
        // Sending creates the client and then its loan under the server's id; afterwards Room
        // keeps only the server id and the temporary id has no accounts left.
        repo.syncPendingLoans()
        val server = stub.clients.single { it.cedula == "333" }
        assertEquals(50000.0, stub.loansOf(server).single().monto, 0.001)
        assertTrue(repo.pendingTransactions.first().isEmpty())
        assertEquals(listOf(server.id), repo.clients.first().map { it.id })
        val accounts = repo.getLocalClientAccounts(server.id)!!.activos!!
        assertEquals(listOf(stub.loansOf(server).single().id), accounts.map { it.id })
        assertNull(repo.getLocalClientAccounts(tempId)!!.activos!!.firstOrNull())
    }

    @Test
    fun anotherCobroHasItsOwnRouteOrderAndNoneOfTheFirstOnesSettings() = runBlocking {
        val a = stub.seedClient(cobro, "Ana", cedula = "111")
        val b = stub.seedClient(cobro, "Beto", cedula = "222")
        val c = stub.seedClient(cobro, "Ciro", cedula = "333")
        assertTrue(repo.syncClients().isSuccess)
        // The custom order names only two of the three clients.
        repo.saveCustomRouteOrder(listOf(c.id, a.id))

        val other = stub.seedCobro(user, "Otra ruta")
        assertEquals(1000000.0, repo.cobroCupoDefault.first(), 0.001)
        // Saving another cobro's info switches the repository to it, so it reads an empty route
        // order and a zero default cupo; switching back restores the first cobro's order.
        store.saveCobroInfo(other.id, other.nombre)
        assertTrue(repo.getCustomRouteOrder().isEmpty())
        assertEquals(0.0, repo.cobroCupoDefault.first(), 0.001)
        store.saveCobroInfo(cobro.id, cobro.nombre)
        assertEquals(listOf(c.id, a.id), repo.getCustomRouteOrder())
        // Clients in the custom order come first, in that order, and the one left out follows.
        assertEquals(listOf(c.id, a.id, b.id), repo.getManualRouteClients().map { it.id })
    }

    @Test
    fun moneyNamesAndDatesFollowTheResultsRules() {
        // Comma thousands with a dot decimal and dot thousands with a comma decimal both parse; a
        // number passes through and null gives 0.
        assertEquals(1250.5, repo.parseMoneyGlobal("1,250.50"), 1e-9)
        assertEquals(1234.56, repo.parseMoneyGlobal("$ 1.234,56"), 1e-9)
        assertEquals(7.5, repo.parseMoneyGlobal(7.5), 1e-9)
        assertEquals(0.0, repo.parseMoneyGlobal(null), 1e-9)
        assertEquals(0.0, ClientsRepository.parseMoneyForResults("sin dato"), 1e-9)
        assertEquals(150000.0, ClientsRepository.parseMoneyForResults("150000.00"), 1e-9)

        // Accents, case and every space are removed.
        assertEquals("anaruiz", ClientsRepository.normalizeForResults("  Aná RUIZ "))
        // Accents and case go, while words stay apart by single spaces.
        assertEquals("ana maria ruiz", ClientsRepository.normNameForResults(" Ana  María Ruiz"))

        val tz = TimeZone.getTimeZone("America/Bogota")
        assertTrue(ClientsRepository.isDateToday(today, tz, "$today 23:59:00"))
        assertFalse(ClientsRepository.isDateToday(today, tz, "2020-01-01 10:00:00"))
        val liquidated = ClientsRepository.parseServerDateToMillis(tz, "$today 12:00:00")!!
        // A time after the liquidation counts and one before it does not; a zero liquidation time
        // accepts even a missing date.
        assertTrue(ClientsRepository.isAfterLiquidada(liquidated, tz, "$today 12:30:00"))
        assertFalse(ClientsRepository.isAfterLiquidada(liquidated, tz, "$today 08:00:00"))
        assertTrue(ClientsRepository.isAfterLiquidada(0L, tz, null))
        // The sid joins with an ampersand because the URL already has a query.
        assertEquals("http://h/f.jpg?a=1&sid=abc", ClientsRepository.withSidInUrl("http://h/f.jpg?a=1", "abc"))
    }
}
