package com.lorsario.cobrosnative1.ui.results

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorsario.cobrosnative1.MainActivity
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.ui.clients.ClientsViewModel
import com.lorsario.cobrosnative1.utils.CurrencyUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import stubs.backend.Cobro
import stubs.backend.Loan
import java.time.LocalDate
import java.time.ZoneId

/**
 * The GRAPH tab as MainActivity joins it, logged in by PIN against the backend stand-in, opened
 * after the login's pull and a payment of Ana's first cuota through the app's view model. Beto owes
 * two cuotas past due and one of today, and pays nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ResultsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var stub: BackendStub
    private lateinit var cobro: Cobro
    private lateinit var betoLoan: Loan
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: ClientsViewModel

    private fun money(v: Double) = CurrencyUtils.formatCurrency(v, "$", "COP")
    // The main looper runs what the app's coroutines post only while the rule idles it.
    private fun await(condition: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); condition() }
    private fun waitForText(text: String) = await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Before
    fun setUp() {
        stub = BackendStub.ensureStarted()
        val app = ApplicationProvider.getApplicationContext<Application>()
        runBlocking { TokenStore(app).clearAll() }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        val user = stub.seedUser("Rosa Gil", "rosa${System.nanoTime()}@correo.co", "secreta123")
        cobro = stub.cobroOf(user)
        val today = LocalDate.now(ZoneId.of("America/Bogota"))
        val anaLoan = stub.seedLoan(stub.seedClient(cobro, "Ana", "Ruiz"), 100000.0, fechaInicio = today.minusDays(1).toString())
        betoLoan = stub.seedLoan(stub.seedClient(cobro, "Beto", "Lara", negocio = "Tienda"), 50000.0, fechaInicio = today.minusDays(3).toString())

        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("AUTO_LOGIN_PIN", user.pin))
        waitForText("Resultados")
        scenario.onActivity { vm = ViewModelProvider(it)[ClientsViewModel::class.java] }
        // The login pulls the cobro's data, Clientes never opened.
        await { vm.clients.value.size == 2 }
        vm.confirmCuotas(anaLoan.id, listOf(anaLoan.cuotas[0].id)) {}
        await { anaLoan.cuotas[0].pagada && !vm.loanActionLoading.value }
        // Opening the tab pulls again, so the payment shows.
        rule.onNodeWithText("Resultados").performClick()
        // Ana's cuota of 12,000 (100,000 at 20% in 10 cuotas), in the day's and the week's card.
        await { rule.onAllNodesWithText(money(12000.0)).fetchSemanticsNodes().size == 2 }
    }

    @After
    fun tearDown() = scenario.close()

    @Test
    fun showsTheCashAndTheDaysCollectedTotalWithThePayment() {
        // Cash: 12,000 collected less the 150,000 lent.
        rule.onNodeWithText(money(stub.caja(cobro))).assertExists()
        assertEquals(-138000.0, stub.caja(cobro), 0.01)
        rule.onNodeWithText("Cobrado Hoy").assertExists()
        rule.onAllNodesWithText(money(12000.0)).assertCountEquals(2)
        rule.onAllNodesWithText(money(150000.0)).assertCountEquals(2)
        // The estimate: one cuota of each active loan, 12,000 + 6,000.
        rule.onNodeWithText(money(18000.0)).assertExists()
    }

    @Test
    fun theDaysHistoryListsThePaidAndTheUnpaidOpensTheClientAndTheLensTheLoan() {
        rule.onAllNodesWithContentDescription("Ver historial").onFirst().performScrollTo().performClick()
        rule.onNodeWithText("Ana Ruiz - Cuota").assertExists()
        rule.onAllNodesWithText("Beto Lara").assertCountEquals(0)

        rule.onNodeWithText("No Pagados").performClick()
        rule.onNodeWithText("Beto Lara").assertExists()
        rule.onNodeWithText("Atraso 2").assertExists()
        rule.onAllNodesWithText("Ana Ruiz").assertCountEquals(0)

        // Beto's panel replaces the dialog; closing it brings the dialog back on the same tab.
        rule.onNodeWithText("Beto Lara").performClick()
        rule.onAllNodesWithText("No Pagados").assertCountEquals(0)
        rule.onNodeWithContentDescription("Cerrar").performClick()
        rule.onNodeWithText("Atraso 2").assertExists()
        rule.onAllNodesWithText("Ana Ruiz - Cuota").assertCountEquals(0)

        rule.onNodeWithContentDescription("Ver préstamo").performClick()
        await { vm.loanDetail.value?.id == betoLoan.id }
        rule.onAllNodesWithText("No Pagados").assertCountEquals(0)
    }

    @Test
    fun anInyeccionAddedShowsInTheListAndTheTotalThenIsDeleted() {
        rule.onNodeWithText("Agregar").performScrollTo().performClick()
        rule.onNodeWithText("Monto").performTextInput("50000")
        rule.onNodeWithText("Detalle").performTextInput("Capital")
        rule.onNodeWithText("Guardar").performClick()
        // The dialog closes once the inyección is saved and the figures are pulled again.
        await { rule.onAllNodesWithText("Detalle").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Ver (1)").assertExists()
        assertEquals(50000.0, stub.inyecciones.single().monto, 0.01)
        waitForText(money(stub.caja(cobro))) // Caja Actual, 50,000 more
        rule.onNodeWithText("Ver (1)").performScrollTo().performClick()
        rule.onNodeWithText("Capital").assertExists()
        rule.onAllNodesWithText(money(50000.0)).assertCountEquals(2)

        rule.onNodeWithText("Eliminar").performScrollTo().performClick()
        await { rule.onAllNodesWithText("Capital").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, stub.inyecciones.size)
        waitForText(money(stub.caja(cobro)))
        rule.onAllNodesWithText(money(50000.0)).assertCountEquals(0)
    }

    @Test
    fun liquidationStaysRefused() {
        rule.onNodeWithText("Plan inactivo: activa tu suscripción para liquidar").performScrollTo()
        rule.onNodeWithText("Liquidar").performScrollTo().assertIsNotEnabled()
        // No path of the screen passes the check; asked anyway, the server refuses and says why.
        vm.generateLiquidation(1000.0)
        waitForText("Plan inactivo: no puedes liquidar sin una suscripción activa")
    }
}
