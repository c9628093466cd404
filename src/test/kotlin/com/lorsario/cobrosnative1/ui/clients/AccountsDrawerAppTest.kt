/*
 * Walks the app from login through Clientes and a client's panel into the accounts drawer, then
 * into a loan, its payment history, a payment made offline and the new loan form. openTheAccounts
 * and openTheLoan share that path and take a hook run at a chosen step, which tests use to stop
 * the server so the rest runs on the local copy the login stored. Tests check the screens, the
 * receipt intent and, after a sync, the loan on the server.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorsario.cobrosnative1.MainActivity
import com.lorsario.cobrosnative1.utils.CurrencyUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Abono
import stubs.backend.BackendStub

/** The client panel's "Ver cuentas" opens the accounts drawer through MainScaffold: a loan, its payment history, a payment offline. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class AccountsDrawerAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Lazy lists compose only visible items, so every scrollable container is scrolled toward the
     * matcher first; runCatching skips containers that do not hold the node.
     */
    private fun click(matcher: SemanticsMatcher) {
        compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach {
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(matcher) }
        }
        compose.onNode(matcher).performClick()
    }
    private fun click(text: String) = click(hasText(text) and hasClickAction())

    /**
     * Field initializers run for each test instance, so every test starts with a reset server and
     * a freshly seeded user, cobro, client and loan.
     */
    private val stub = BackendStub.ensureStarted().apply { reset() }
    private val cobro = stub.cobroOf(stub.seedUser("Ana Cobradora", "ana@example.com", "secreta123"))
    private val loan = stub.seedLoan(stub.seedClient(cobro, "Diana", "Lopez", telefono = "300 123 4567"), 100000.0) // ten cuotas of 12,000

    /**
     * Expected amounts go through the app's own formatter, so assertions match what the screens
     * print.
     */
    private fun money(v: Double) = CurrencyUtils.formatCurrency(v, "$", "COP")

    /** Starts the app, logs in, then from Clientes opens Diana's accounts (after beforeAccounts). */
    private fun openTheAccounts(beforeAccounts: () -> Unit = {}): ActivityScenario<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.onNode(hasText("Usuario o correo") and hasSetTextAction()).performTextInput("ana@example.com")
        compose.onNode(hasText("Contraseña") and hasSetTextAction()).performTextInput("secreta123")
        click("Iniciar sesión  →")
        waitFor("Resultados")
        click("Clientes")
        waitFor("Diana Lopez")
        click("Diana Lopez")
        waitFor("Ver cuentas")
        // The hook runs with the client panel open, before the accounts are requested.
        beforeAccounts()
        click("Ver cuentas")
        waitFor(loan.codigo)
        return scenario
    }

    /** Opens Diana's accounts, then (after beforeOpening) the loan. */
    private fun openTheLoan(beforeOpening: () -> Unit = {}): ActivityScenario<MainActivity> {
        val scenario = openTheAccounts()
        beforeOpening()
        click(loan.codigo)
        waitFor("Codigo Prestamo: ${loan.codigo}")
        return scenario
    }

    @Test
    fun verCuentasOpensTheClientsLoansThenALoanAndItsPaymentHistoryWithEachPaymentOnce() {
        // Cuota 1 is paid on the server before login, so the loan the app loads shows it paid.
        loan.cuotas[0].pagada = true
        loan.cuotas[0].fechaPago = "2025-03-04 09:30:00"
        // 15,000 fills cuota 2 and leaves 3,000 as abono: the history lists that money once, as the abono.
        loan.abonos += Abono(9001, 15000.0, "2025-03-05 10:00:00")
        openTheLoan().use {
            click("Historial de pagos")
            waitFor("Cuota 1")
            // The payment time is shown as day/month/year and hours:minutes.
            waitFor("04/03/2025 09:30")
            // 12,000 + 15,000, what was paid; before, cuota 2 was listed too.
            waitFor("Abono")
            compose.onAllNodesWithText("Cuota 2").assertCountEquals(0)
        }
    }

    @Test
    fun aCuotaPaidOfflineShowsPaidAndInTheReceiptThenReachesTheServerOnce() {
        // Offline from the loan on: the detail is the local copy that the login's pull stored.
        openTheLoan(beforeOpening = stub::stop).use { scenario ->
            try {
                // Selects the node labelled 1; the receipt later reports one cuota paid.
                click(hasText("1") and hasClickAction())
                click("Confirmar pago")
                click("Confirmar")
                // Ten cuotas of 12,000 make 120,000; with one paid offline, 108,000 remain.
                waitFor(money(108000.0))
                click("Enviar comprobante por WhatsApp")
                // The receipt button starts an activity whose data URI carries the message in its
                // text query parameter.
                val text = shadowOf(app).nextStartedActivity.data!!.getQueryParameter("text")!!
                assertTrue(text, text.contains("Saldo pendiente: ${money(108000.0)}") && text.contains("Cuotas pagadas: 1 de 10"))
            } finally {
                stub.start()
            }
            // Syncing the activity's ClientsViewModel sends the queued payment now that the server
            // is back.
            scenario.onActivity { ViewModelProvider(it)[ClientsViewModel::class.java].sync() }
            compose.waitUntil(30_000) { compose.waitForIdle(); loan.cuotas[0].pagada }
            // Only the first cuota is paid on the server, so the queued payment was applied once.
            assertEquals(listOf(true, false), loan.cuotas.take(2).map { it.pagada })
            assertEquals(money(108000.0), money(loan.deuda()))
        }
    }

    @Test
    fun offlineTheNewLoanFormTakesTheInterestThatTheCobroLocks() {
        // The cobro locks interest at 15.0 before login, so that config is part of the data stored
        // locally.
        cobro.config.bloquear_interes = 1
        cobro.config.interes = 15.0
        // Offline the stored accounts carry no config of the client's own: the cobro's, from the login's pull, applies.
        openTheAccounts(beforeAccounts = stub::stop).use {
            try {
                click("Nuevo prestamo")
                // The form shows the cobro's locked 15.0 while the server is down.
                waitFor("15.0")
            } finally {
                stub.start()
            }
        }
    }
}
