package com.lorsario.cobrosnative1.ui.clients

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorsario.cobrosnative1.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStub

/** The client panel's "Ver cuentas" opens the accounts drawer through MainScaffold, and from a loan its payment history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class AccountsDrawerAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(matcher: SemanticsMatcher) {
        compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach {
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(matcher) }
        }
        compose.onNode(matcher).performClick()
    }
    private fun click(text: String) = click(hasText(text) and hasClickAction())

    @Test
    fun verCuentasOpensTheClientsLoansThenALoanAndItsPaymentHistory() {
        val stub = BackendStub.ensureStarted().apply { reset() }
        val cobro = stub.cobroOf(stub.seedUser("Ana Cobradora", "ana@example.com", "secreta123"))
        val loan = stub.seedLoan(stub.seedClient(cobro, "Diana", "Lopez"), 100000.0)
        loan.cuotas[0].pagada = true
        loan.cuotas[0].fechaPago = "2025-03-04 09:30:00"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            compose.onNode(hasText("Usuario o correo") and hasSetTextAction()).performTextInput("ana@example.com")
            compose.onNode(hasText("Contraseña") and hasSetTextAction()).performTextInput("secreta123")
            click("Iniciar sesión  →")
            waitFor("Resultados")
            click("Clientes")
            waitFor("Diana Lopez")
            click("Diana Lopez")
            waitFor("Ver cuentas")
            click("Ver cuentas")

            waitFor(loan.codigo)
            click(loan.codigo)
            waitFor("Codigo Prestamo: ${loan.codigo}")
            click("Historial de pagos")
            waitFor("Cuota 1")
            waitFor("04/03/2025 09:30")
        }
    }
}
