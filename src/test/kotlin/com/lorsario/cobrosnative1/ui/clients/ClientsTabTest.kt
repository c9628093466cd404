/*
 * Drives MainActivity the way a user would, under Robolectric on a fixed 360×800 dp screen. Every
 * test starts logged in on the Clients tab, acts through the UI, and then checks both what is
 * shown and what BackendStub recorded. setUp clears the stub and seeds one collector with two
 * clients, only Diana getting a loan. It then launches the activity, so the first list load
 * already sees them. Helpers match a node by its text together with an action, so plain labels
 * with the same words never match. The test that stops the stub restarts it in a finally block, so
 * the server is up again for the tests after it.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorsario.cobrosnative1.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import stubs.backend.Client

/** The CLIENTS tab and the selected client's panel, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ClientsTabTest {
    /**
     * Empty rule because ActivityScenario launches the activity in setUp; the rule only finds and
     * drives that activity's Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: BackendStub
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Kept so a test can look the same client up in the stub by id after editing it.
     */
    private lateinit var carlos: Client
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() {
        stub = BackendStub.ensureStarted()
        stub.reset()
        // The login form below must be typed with exactly these credentials.
        val cobro = stub.cobroOf(stub.seedUser("Ana Cobradora", "ana@example.com", "secreta123"))
        carlos = stub.seedClient(cobro, "Carlos", "Perez", telefono = "3001112233")
        stub.seedLoan(stub.seedClient(cobro, "Diana", "Lopez"), 100000.0)
        // Granted before launch so no permission prompt appears when the screens use location or
        // the camera.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        type("Usuario o correo", "ana@example.com")
        type("Contraseña", "secreta123")
        click("Iniciar sesión  →")
        // Waits for the screen shown after login before tapping the Clients tab, then for Carlos,
        // which confirms the list came from the server.
        waitFor("Resultados")
        click("Clientes")
        waitFor("Carlos Perez")
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 15 s and throws a timeout if the text never appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }
    /**
     * The label must sit on the same node as a set-text action, so this finds the field by its
     * label or hint rather than a heading; scroll first brings fields below the fold into view.
     */
    private fun type(label: String, text: String, scroll: Boolean = false) =
        compose.onNode(hasText(label) and hasSetTextAction()).apply { if (scroll) performScrollTo() }.performTextInput(text)
    private fun click(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()
    /**
     * Tries performScrollToNode on every scrollable container and ignores those that fail, since
     * which one holds the target is not known; each container is refetched by index because the
     * tree can change after a scroll.
     */
    private fun scrollListTo(matcher: SemanticsMatcher) = compose.onAllNodes(hasScrollToNodeAction())
        .fetchSemanticsNodes().indices.forEach { runCatching { compose.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(matcher) } }

    private fun openPanel() {
        click("Carlos Perez")
        waitFor("ACCIONES")
    }

    @Test fun listShowsTheServersClientsAndFilterAndSearchNarrowIt() {
        assertTrue(shows("Diana Lopez"))
        click("Con préstamo activo")
        // Carlos has no loan, so the active-loan filter must remove him while Diana stays.
        compose.waitUntil(5_000) { !shows("Carlos Perez") }
        assertTrue(shows("Diana Lopez"))
        click("Todos")
        waitFor("Carlos Perez")
        // "3001" starts Carlos's phone 3001112233, and Diana was seeded without a phone, so only
        // Carlos should remain.
        type("Buscar por nombre, cédula o teléfono", "3001")
        compose.waitUntil(5_000) { !shows("Diana Lopez") }
        assertTrue(shows("Carlos Perez"))
    }

    @Test fun aFailedLoadShowsTheErrorAndRetryLoadsTheList() {
        stub.stop()
        try {
            // Leaving and re-entering the tab makes the screen load again while the server is
            // down.
            click("Inicio")
            click("Clientes")
            waitFor("Reintentar")
            assertTrue(!shows("Carlos Perez"))
        } finally {
            // Restarted in finally so a failed assertion above still leaves the server up for
            // later tests.
            stub.start()
        }
        click("Reintentar")
        waitFor("Carlos Perez")
    }

    @Test fun addClientRefusesAnEmptyNameThenSavesWithTheFedLocation() {
        // Every field except the first name ("Ej: Juan") is filled first, so the first save must
        // be refused for the missing name.
        compose.onNodeWithContentDescription("Nuevo cliente").performClick()
        waitFor("GUARDAR CLIENTE")
        type("Ej: Perez", "Gomez", scroll = true)
        type("Numero de identidad", "99887766", scroll = true)
        type("Ej: Tienda La Esquina", "Tienda Eva", scroll = true)
        type("Direccion exacta", "Calle 1", scroll = true)
        type("Celular", "3004445566", scroll = true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 4.61; longitude = -74.08; accuracy = 12f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // The fix is simulated both before and after the button is clicked. It is then there both
        // as the last known location and as an update that arrives after the screen starts
        // listening.
        manager.simulateLocation(fix)
        compose.onNode(hasText("Obtener ubicacion") and hasClickAction()).performScrollTo().performClick()
        manager.simulateLocation(fix)
        // The 12 m shown is the accuracy given to the fix above.
        waitFor("Ubicacion lista (precision 12 m)")
        val before = stub.clients.size
        compose.onNode(hasText("GUARDAR CLIENTE") and hasClickAction()).performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("El nombre es obligatorio", ShadowToast.getTextOfLatestToast())
        // The refused save sent nothing, so the stub's client count is unchanged.
        assertEquals(before, stub.clients.size)

        type("Ej: Juan", "Eva", scroll = true)
        compose.onNode(hasText("GUARDAR CLIENTE") and hasClickAction()).performScrollTo().performClick()
        waitFor("Eva Gomez")
        // single fails unless exactly one client has this cédula.
        val saved = stub.clients.single { it.cedula == "99887766" }
        assertEquals(listOf("Eva", "Tienda Eva", 4.61), listOf(saved.nombre, saved.negocio, saved.lat))
    }

    @Test fun editClientSavesTheNewPhone() {
        openPanel()
        click("Modificar cliente")
        waitFor("Modificar Cliente")
        compose.onNode(hasText("3001112233") and hasSetTextAction()).performTextReplacement("3109998877")
        scrollListTo(hasText("GUARDAR CAMBIOS"))
        click("GUARDAR CAMBIOS")
        waitFor("Listo")
        // The phone changed, and the edit stored no location.
        assertEquals(listOf("3109998877", null), stub.client(carlos.id)!!.let { listOf(it.telefono, it.lat) })
    }

    @Test fun notifyingNoPaymentRecordsTheVisit() {
        openPanel()
        click("Notificar NO pago")
        click("Sin dinero")
        click("Notificar")
        // Waits on the stub rather than the screen, because the visit is only checked where it was
        // recorded.
        compose.waitUntil(10_000) { stub.visits.isNotEmpty() }
        assertEquals(carlos.id to "Sin dinero", stub.visits.single().let { it.clientId to it.motivo })
    }

    @Test fun aPhotoPickedFromTheGalleryIsUploaded() {
        openPanel()
        // The upload button lies below the panel's visible part, so every scrollable list is
        // tried.
        scrollListTo(hasText("Subir Cédula"))
        click("Subir Cédula")
        click("Galeria")
        val picked = File(app.cacheDir, "cedula.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        compose.waitUntil(10_000) { stub.client(carlos.id)!!.fotos["cedula"] != null }
        // Exactly one photo is stored under this client's cédula key, and it holds the 4 bytes
        // written above.
        assertEquals(listOf(4), stub.photos.filterKeys { it.startsWith("cliente_${carlos.id}_cedula") }.values.map { it.size })
    }
}
