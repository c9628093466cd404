/*
 * Runs MainActivity end to end under Robolectric against the BackendStub server, one
 * ActivityScenario per test, and checks the screens by looking up nodes by their visible text.
 * Each test starts from a reset stub, seeds users, cobros or clients on it, then launches, grants
 * permissions through the shadow application and logs in through the real form. The helpers poll
 * for text for up to 15 s, so each step waits for network round trips and navigation instead of
 * sleeping. Some tests go past the UI to TokenStore, view models, LocationService and the paused
 * main looper's clock, to check state the screens do not show.
 */
package com.lorsario.cobrosnative1

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.lorsario.cobrosnative1.data.LocationHolder
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.ui.clients.ClientsViewModel
import com.lorsario.cobrosnative1.ui.login.LoginViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStub
import stubs.backend.Cobro
import java.time.Duration

/** Starting the app: the gates, login, register, the tabs and logout, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class StartAppTest {
    /**
     * An empty rule launches no activity itself, so each test chooses the launch intent and can
     * grant or deny permissions before or after ActivityScenario starts MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var stub: BackendStub
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * registeringEntersTheApp relies on this reset when it expects the new account to be the only
     * user on the server.
     */
    @Before fun setUp() {
        stub = BackendStub.ensureStarted()
        stub.reset()
    }

    /**
     * Granting through the shadow application skips any system dialog, but the app's own gate
     * still has to be passed with its button, as the first test shows.
     */
    private fun grantAll() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA
    )

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)

    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so this
     * one helper serves checks for both presence and absence.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Throws once 15 s pass without the text appearing.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    /**
     * hasSetTextAction narrows the match to the editable field carrying that label text, not
     * another node that shows the same words.
     */
    private fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    /**
     * With scroll set, the node is first scrolled into view, for buttons below the fold of the
     * 800dp-tall screen.
     */
    private fun click(label: String, scroll: Boolean = false) =
        compose.onNode(hasText(label) and hasClickAction()).apply { if (scroll) performScrollTo() }.performClick()

    private fun logIn(identifier: String, password: String) {
        type("Usuario o correo", identifier)
        type("Contraseña", password)
        click("Iniciar sesión  →")
    }

    /**
     * The seed lambda receives the seeded user's cobro and runs before launch, so whatever it adds
     * is already on the server when the login pulls data; the scenario is returned for tests that
     * drive the lifecycle.
     */
    private fun loggedIn(seed: (Cobro) -> Unit = {}): ActivityScenario<MainActivity> {
        seed(stub.cobroOf(stub.seedUser("Ana Cobradora", "ana@example.com", "secreta123")))
        grantAll()
        val scenario = launch()
        logIn("ana@example.com", "secreta123")
        waitFor("Resultados")
        return scenario
    }

    /**
     * Advances the paused main looper's clock and runs every task that falls due, so minutes of
     * delays pass without real waiting.
     */
    private fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** A network fix of the collector, as the system would report it. */
    private fun collectorAt(lat: Double, lng: Double) {
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            // elapsedRealtimeNanos is taken from SystemClock so that code judging a reading's age
            // by elapsed realtime sees it as just taken.
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * Launching before any grant must show the permission gate and keep the login form hidden.
     */
    @Test fun permissionGateComesFirstThenLogin() {
        launch()
        waitFor("Permitir y continuar")
        assertTrue(!shows("Usuario o correo"))
        grantAll()
        click("Permitir y continuar")
        waitFor("Usuario o correo")
        // The logo comes from the packaged resources (R.drawable.atlas_logo, pinned id).
        compose.onNodeWithContentDescription("Logo Lumora").assertExists()
    }

    @Test fun loginReachesHomeWithTheBottomBar() {
        loggedIn()
        listOf("Inicio", "Clientes", "Perfil", "Ver Mapa de Ruta").forEach { assertTrue(it, shows(it)) }
        assertEquals("Ana Cobradora", runBlocking { TokenStore(app).getUserName() })
        // The password goes to the encrypted store or nowhere, never in plain text to the DataStore.
        assertNull(runBlocking { TokenStore(app).dataStore.data.first()[TokenStore.keyCachedPassword] })
    }

    @Test fun homeHasTheCobrosClientsAfterLoginWithoutOpeningClientes() {
        val scenario = loggedIn { stub.seedClient(it, "Diana", "Lopez", lat = 4.6, lng = -74.1) }
        lateinit var vm: ClientsViewModel
        // ViewModelProvider on the activity returns the instance already scoped to it, so the test
        // polls the same client list the home screen's map receives.
        scenario.onActivity { vm = ViewModelProvider(it)[ClientsViewModel::class.java] }
        // HOME's map is handed the view model's clients.
        compose.waitUntil(15_000) { compose.waitForIdle(); vm.clients.value.any { it.nombre == "Diana" } }
    }

    @Test fun perfilShowsTheServersConfigAfterLogin() {
        // The value is changed on the server before launch, so seeing 37 under Perfil shows the
        // profile renders the server's config.
        loggedIn { it.config.cuotas = 37 }
        click("Perfil")
        waitFor("37")
    }

    @Test fun wrongPasswordShowsTheServersRefusal() {
        stub.seedUser("Ana", "ana@example.com", "secreta123")
        grantAll()
        launch()
        logIn("ana@example.com", "otra-clave")
        waitFor("Contraseña incorrecta")
        assertTrue(!shows("Inicio"))
    }

    @Test fun emptyFieldIsRefusedWithoutCallingTheServer() {
        grantAll()
        launch()
        // The server is stopped after launch, so any request would end in the connection error;
        // the validation message without that error shows the empty password is caught before a
        // call.
        stub.stop()
        try {
            type("Usuario o correo", "ana@example.com")
            click("Iniciar sesión  →")
            compose.waitForIdle()
            assertTrue(shows("Escribe tu usuario o correo y tu contraseña"))
            assertTrue(!shows("No se pudo conectar. Revisa tu internet e intenta de nuevo"))
        } finally {
            // Restarted in finally so a failed assertion does not leave the server down for later
            // tests.
            stub.start()
        }
    }

    @Test fun registeringEntersTheApp() {
        grantAll()
        launch()
        click("Crear cuenta")
        waitFor("Nombre completo")
        type("Tu nombre", "Luis Nuevo")
        type("Correo electrónico", "luis@example.com")
        type("Contraseña", "clave-larga-1")
        click("Crear cuenta", scroll = true)
        waitFor("Resultados")
        assertEquals(listOf("luis@example.com"), stub.users.map { it.email })
    }

    @Test fun tabsSwitch() {
        loggedIn()
        click("Perfil")
        waitFor("Cobrador")
        assertTrue(!shows("Ver Mapa de Ruta"))
        click("Inicio")
        waitFor("Ver Mapa de Ruta")
    }

    @Test fun logoutFromProfileClearsTheStoreAndReturnsToLogin() {
        loggedIn()
        click("Perfil")
        waitFor("Salir")
        click("Salir", scroll = true)
        click("Sí, salir")
        waitFor("Usuario o correo")
        compose.waitUntil(5_000) { runBlocking { TokenStore(app).getUserName() } == null }
    }

    @Test fun thePinOfTheStartLogsIn() {
        stub.seedUser("Ana", "ana@example.com", "secreta123", pin = "4321")
        grantAll()
        launch(Intent(app, MainActivity::class.java).putExtra("AUTO_LOGIN_PIN", "4321"))
        waitFor("Resultados")
    }

    @Test fun anAccountWithSeveralCobrosChoosesOne() {
        val user = stub.seedUser("Ana", "ana@example.com", "secreta123")
        // A second cobro gives the account several, which brings up the chooser; the login also
        // uses a bare user name instead of the email.
        val norte = stub.seedCobro(user, "Ruta Norte")
        grantAll()
        launch()
        logIn("ana", "secreta123")
        waitFor("Elige dónde cobrar")
        click("Ruta Norte")
        waitFor("Resultados")
        assertEquals(norte.id, runBlocking { TokenStore(app).getCobroId() })
    }

    @Test fun thePanicAlertReachesTheServer() {
        val store = TokenStore(app)
        runBlocking { store.saveSid(stub.session(stub.seedUser("Ana", "ana@example.com", "secreta123"))) }
        var sent: Boolean? = null
        LoginViewModel(store).sendPanicAlert(4.6, -74.1) { sent = it }
        // The callback comes through the main looper, so the loop idles it and sleeps, up to 200
        // rounds of 25 ms, about 5 s, until a result lands.
        repeat(200) { if (sent == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        assertEquals(true, sent)
        assertEquals("PANIC", stub.alerts.single().type)
    }

    @Test fun theLocationServiceStartedAtLoginKeepsThePositionFresh() {
        loggedIn()
        // nextStartedService is the intent the app started at login; Robolectric records it but
        // does not run the service.
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, started.component!!.className)
        collectorAt(4.61, -74.08)
        // The service is built from that same intent and started by hand after a location reading
        // is simulated, and LocationHolder must then hold its latitude.
        Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4.61, LocationHolder.lat!!, 1e-9)
    }

    @Test fun theCollectorsPositionIsSentEveryCycle() {
        loggedIn()
        // The loop's first cycle comes 20 s after the start, and takes a fix no older than 10 s.
        idleFor(Duration.ofSeconds(15))
        // Set at 15 s, the reading is 5 s old when the 20 s cycle runs during the next 6 s idle,
        // inside the 10 s limit; set at the start it would be 20 s old.
        collectorAt(4.65, -74.05)
        idleFor(Duration.ofSeconds(6))
        // The send happens off the main thread, so the server's log is polled.
        compose.waitUntil(10_000) { stub.locations.isNotEmpty() }
        assertEquals(-74.05, stub.locations.first().lng!!, 1e-9)
    }

    @Test fun comingBackAfterTheLockTimeoutAsksForTheLoginUnlessTheAppLeftForTheCamera() {
        val scenario = loggedIn()
        // The call marks the next return as coming back from another activity, so after 6 minutes
        // away the screen must stay on Resultados.
        scenario.onActivity { allowReturnFromExternalActivity(it) }
        scenario.moveToState(Lifecycle.State.CREATED)
        idleFor(Duration.ofMinutes(6))
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertTrue(shows("Resultados"))
        // A second 6-minute absence without that call must bring back the login form, so the
        // allowance covers one return only.
        scenario.moveToState(Lifecycle.State.CREATED)
        idleFor(Duration.ofMinutes(6))
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Usuario o correo")
    }

    @Test fun locationTakenAwayBeforeLoginIsAskedForAgainAfterIt() {
        stub.seedUser("Ana", "ana@example.com", "secreta123")
        grantAll()
        val scenario = launch()
        // Location is revoked after launch and before login, so the gate at start passed but the
        // check after login finds it missing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        logIn("ana@example.com", "secreta123")
        waitFor("Permitir")
        assertTrue(!shows("Resultados"))
        click("Permitir")
        // The person allows only the approximate location, which is enough.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Robolectric does not answer permission requests, so the result is delivered by hand;
        // DENIED and GRANTED pair with the requested permissions in order, leaving only coarse
        // location granted.
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        }
        waitFor("Resultados")
    }

    @Test fun theRouteChooserOpensTheRouteMapOrTheRouteList() {
        loggedIn()
        click("Ver Mapa de Ruta")
        compose.waitForIdle()
        // The route map replaces the chooser; back returns to it, and its list option opens the
        // route order.
        assertTrue(!shows("Ver Lista"))
        Espresso.pressBack()
        waitFor("Ver Lista")
        click("Ver Lista")
        waitFor("Orden de ruta")
    }
}
