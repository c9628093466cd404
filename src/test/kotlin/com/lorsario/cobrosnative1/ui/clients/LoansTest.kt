/*
 * Renders ClientAccountsDrawer on its own with a real ClientsViewModel and ClientsRepository. The
 * repository's TokenStore holds a BackendStub session and its Room database is in memory, so every
 * payment, abono, multa and new loan goes through the repository to the stub. Tests act on screen,
 * then assert on the stub's mutable Loan objects and on the view model's flows. The confirmation
 * dialog's visibility lives in this test's Compose state and reaches the drawer with callbacks
 * that set and clear it, so a test can see that nothing is sent before "Confirmar". The amounts on
 * screen follow from the seeded loan: 100,000 at 20 % is 120,000 owed.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import stubs.backend.Client
import stubs.backend.Cobro
import stubs.backend.Loan

/** The accounts drawer and its loan jobs, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoansTest {
    /**
     * Plain rule: the drawer is set as content directly, with none of the app's activities.
     */
    @get:Rule val compose = createComposeRule()

    /**
     * One started stub serves the class; setUp resets its data before each test.
     */
    private val stub = BackendStub.ensureStarted()
    private lateinit var db: AppDatabase
    private lateinit var vm: ClientsViewModel
    private lateinit var cobro: Cobro
    private lateinit var client: Client
    private lateinit var loan: Loan
    /**
     * Held in Compose state so the drawer recomposes when its callbacks flip this flag.
     */
    private var confirmVisible by mutableStateOf(false)

    @Before
    fun setUp() {
        stub.reset()
        val user = stub.seedUser("Ana", "ana@cobros.test", "secreto")
        cobro = stub.cobroOf(user)
        client = stub.seedClient(cobro, "Luis", "Paz", telefono = "300 123 4567")
        loan = stub.seedLoan(client, 100000.0, interes = 20.0, cuotas = 10) // ten cuotas of 12,000
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = TokenStore(context)
        // The session and cobro are stored before the repository is built, so its calls carry
        // them.
        runBlocking { store.saveSid(stub.session(user)); store.saveCobroInfo(cobro.id, cobro.nombre) }
        // A fresh in-memory database per test, which the add-loan test also reads for queued
        // offline work.
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        vm = ClientsViewModel(ClientsRepository(store, db))
        compose.setContent {
            ClientAccountsDrawer(vm, client.id, cobro.id, confirmVisible, { confirmVisible = true }, { confirmVisible = false }, {}, {})
        }
    }

    /** Waits for the condition, letting the main looper run the view model's coroutines meanwhile. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    /**
     * substring lets amounts match inside longer texts such as labels.
     */
    private fun waitText(text: String) = waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Clicks a button of the add-loan form, scrolled into view first. */
    private fun clickInForm(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /** Scrolls the loan detail to the node and clicks it. */
    private fun scrollClick(matcher: SemanticsMatcher) {
        // Assumes the detail has exactly one scrollable node, since onNode fails on zero or
        // several matches.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        compose.onNode(matcher).performClick()
    }

    /**
     * Exact text match, so cuota(1) does not also match the "10" cell.
     */
    private fun cuota(n: Int) = hasText("$n") and hasClickAction()

    private fun openLoan() {
        // The loan code shows once the drawer has loaded the client's loans.
        waitText(loan.codigo)
        click(loan.codigo)
        waitText("Codigo Prestamo: ${loan.codigo}")
        waitFor { vm.loanDetail.value?.cuotas_list?.isNotEmpty() == true } // the server's copy, after the local one
    }

    @Test
    fun paysTwoCuotasLowersTheBalanceAndSendsTheReceipt() {
        openLoan()
        // Cuotas 1 and 2 come to 24,000 together, leaving 120,000 − 24,000 = 96,000.
        scrollClick(cuota(1))
        scrollClick(cuota(2))
        scrollClick(hasText("Confirmar pago") and hasClickAction())
        // Only the dialog has opened; the payment waits for "Confirmar".
        assertTrue(confirmVisible)
        click("Confirmar")
        // Waits on the stub's copy, so the payment reached the server.
        waitFor { loan.cuotas.take(2).all { it.pagada } }
        assertFalse(loan.cuotas[2].pagada)
        waitText("96,000")
        assertTrue(vm.clientsAttendedToday.value.contains(client.id))
        scrollClick(hasText("Enviar comprobante por WhatsApp") and hasClickAction())
        val intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        // The seeded phone "300 123 4567" appears in the wa.me link without its spaces.
        assertTrue(intent.dataString!!.startsWith("https://wa.me/3001234567?text="))
        assertTrue(intent.data!!.getQueryParameter("text")!!.contains("Saldo pendiente: $96,000"))

        // Paid elsewhere meanwhile down to 6,000: the server refuses cuota 10, which shows unpaid again.
        loan.abonos += stubs.backend.Abono(9001, 90000.0, stubs.backend.nowText())
        // The screen still shows 96,000 owed, so it allows cuota 10's 12,000 and only the server
        // refuses it.
        scrollClick(cuota(10))
        scrollClick(hasText("Confirmar pago") and hasClickAction())
        click("Confirmar")
        waitFor { vm.loanActionError.value != null }
        // After the refusal, the view model's detail shows the last cuota unpaid again.
        assertEquals("pendiente", vm.loanDetail.value!!.cuotas_list!!.last().estado)
    }

    @Test
    fun abonoFillsOneCuotaKeepsTheRestThenIsEditedAndDeleted() {
        openLoan()
        // 15,000 fills one 12,000 cuota and leaves 3,000 as a partial abono, which the message
        // below states.
        compose.onNodeWithContentDescription("Agregar Total Abonos").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("15000")
        click("Continuar")
        waitText("Se marcara 1 casilla verde con este abono. El restante 3000.00 quedara como abono.")
        click("Confirmar")
        waitFor { loan.abonos.size == 1 }
        assertEquals(15000.0, loan.abonos[0].monto, 0.001)
        val paid = loan.paidDates()
        // Only the first cuota got a payment date.
        assertNotNull(paid[0]); assertNull(paid[1])
        // 120,000 − 15,000 = 105,000.
        waitText("105,000")

        // The debt is now 105,000: the nine cuotas left (108,000) are more than it, so the screen refuses them.
        (2..10).forEach { scrollClick(cuota(it)) }
        scrollClick(hasText("Confirmar pago") and hasClickAction())
        // The refusal comes as a toast, and the confirmation dialog never opens.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("excede la deuda actual"))
        assertFalse(confirmVisible)

        // Opening the abono total reaches its history, where the abono can be edited.
        scrollClick(hasText("Total Abonos") and hasClickAction())
        compose.onNodeWithContentDescription("Editar").performClick()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("20000")
        click("Guardar")
        waitFor { loan.abonos[0].monto == 20000.0 }
        // Raised to 20,000: 120,000 − 20,000 = 100,000.
        waitText("100,000")
        waitText("Historial de abonos")
        compose.onNodeWithContentDescription("Eliminar").performClick()
        waitFor { loan.abonos.isEmpty() }
        waitText("No hay abonos registrados.")
    }

    @Test
    fun multaIsAppliedEditedAndDeleted() {
        openLoan()
        scrollClick(hasText("Aplicar multa") and hasClickAction())
        // The first field is the amount and the second the detail.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("5000")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Retraso")
        click("Guardar")
        waitFor { loan.multas.size == 1 }
        assertEquals("Retraso", loan.multas[0].detalle)
        // The 5,000 multa adds to the debt: 120,000 + 5,000 = 125,000.
        waitText("125,000")

        // Opening the balance shows its breakdown, including the list of multas.
        scrollClick(hasText("Saldo Pendiente (Cuanto Debe)") and hasClickAction())
        waitText("Retraso")
        compose.onNodeWithContentDescription("Editar multa").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("7000")
        click("Guardar")
        waitFor { loan.multas[0].monto == 7000.0 }
        // Edited to 7,000: 120,000 + 7,000 = 127,000.
        waitText("127,000")
        waitText("Multas")
        compose.onNodeWithContentDescription("Eliminar multa").performClick()
        waitFor { loan.multas.isEmpty() }
        waitText("No hay multas registradas.")
    }

    @Test
    fun undoesTheLastPaidCuotaAfterItsConfirmation() {
        // The first two cuotas are marked paid on the stub before the drawer loads, so the screen
        // starts at 96,000 owed.
        loan.cuotas.take(2).forEach { it.pagada = true; it.fechaPago = stubs.backend.nowText() }
        openLoan()
        scrollClick(hasText("Deshacer pago de cuota") and hasClickAction())
        assertTrue(loan.cuotas[1].pagada) // nothing happens before the confirmation
        click("Confirmar")
        // Only the last paid cuota, the second, is undone.
        waitFor { !loan.cuotas[1].pagada }
        assertTrue(loan.cuotas[0].pagada)
        // One cuota stays paid: 120,000 − 12,000 = 108,000.
        waitText("108,000")
    }

    @Test
    fun addsALoanWithinTheCupoAndRefusesOneOverIt() {
        // Locked to today's date, the form still settles within the 15 s that each wait for idle is given.
        cobro.config.bloquear_fechas_ventas = true
        IdlingPolicies.setMasterPolicyTimeout(15, TimeUnit.SECONDS)
        waitText(loan.codigo)
        click("Nuevo prestamo")
        // 880,000 matches the 1,000,000 cupo less the 120,000 owed on the seeded loan.
        waitText("Cupo Disponible: $880,000 / $1,000,000")
        val valor = compose.onAllNodes(hasSetTextAction())[0]

        valor.performTextInput("900000")
        // 900,000 exceeds the 880,000 available, so the form warns before any save.
        waitText("Este cliente superó el cupo")
        stub.stop() // a call to the server would now be queued offline
        clickInForm("Guardar Prestamo")
        // The refusal happens on the screen, before any call is made.
        assertEquals("El valor excede el cupo disponible", ShadowToast.getTextOfLatestToast())
        compose.waitForIdle()
        stub.start()
        // The empty pending queue and the stub's single loan show that the refused save sent
        // nothing, not even offline.
        assertTrue(runBlocking { db.pendingTransactionDao().getAll() }.isEmpty())
        assertEquals(1, stub.loansOf(client).size)

        valor.performTextClearance()
        valor.performTextInput("200000")
        clickInForm("Guardar Prestamo")
        // 200,000 fits within the cupo, so this save reaches the stub.
        waitFor { stub.loansOf(client).size == 2 }
        val added = stub.loansOf(client).last()
        assertEquals(200000.0, added.monto, 0.001)
        // The cobro fixes 4 weekly cuotas (cuotas_semanal) and no daily count, so only semanal is offered.
        assertEquals("semanal", added.frecuencia)
        assertEquals(4, added.cuotas.size)
        waitText(added.codigo)
        click(added.codigo)
        waitText("Codigo Prestamo: ${added.codigo}")
        // Fails if the new loan's detail has no fourth cuota.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(cuota(4))
    }
}
