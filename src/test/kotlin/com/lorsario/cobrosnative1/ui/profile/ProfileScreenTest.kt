/*
 * Tests ProfileScreen, and the settings call behind it, against BackendStub. It covers saving
 * cobro defaults and reading them back through a new ClientsViewModel, uploading an avatar through
 * a picker that answers at once, and opening the subscription payment link. logIn seeds a user
 * under a new email and logs in through ApiService. It keeps the sid, which the screen takes
 * directly and the payment test compares with the link. It also syncs clients, so the repository
 * starts with data from the stub.
 */
package com.lorsario.cobrosnative1.ui.profile

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.ActivityOptionsCompat
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.ui.clients.ClientsViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import stubs.backend.User

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val compose = createComposeRule()
    private val backend = BackendStub.ensureStarted()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var user: User
    private lateinit var sid: String
    private lateinit var repository: ClientsRepository

    @Before
    fun logIn() = runBlocking {
        // The stub is not reset here, so every test needs its own email.
        val email = "perfil${System.nanoTime()}@test.example"
        user = backend.seedUser("Ana Perfil", email, "clave123")
        val store = TokenStore(app)
        sid = ApiService.api.loginIndividual(email, "clave123").body()!!.sid!!
        store.saveSid(sid)
        backend.cobroOf(user).let { store.saveCobroInfo(it.id, it.nombre) }
        // A new in-memory database for each test's instance.
        repository = ClientsRepository(store, Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build())
        repository.syncClients().getOrThrow()
    }

    private fun showProfile() = compose.setContent {
        ProfileScreen("Ana Perfil", repository, sid, null, onBack = {}, onLogout = {}, onViewLogs = {})
    }

    @Test
    fun savedDefaultsReachTheServerAndTheLoanFormFlows() {
        // The save button's call, made here on the main thread: the compose test's own dispatcher
        // would resume it off the main thread, where its toast can't be shown.
        runBlocking {
            saveCobroSettings(repository, 250000.0, 15.0, 2.5, 30, 6, listOf("diario", "semanal", "mensual"), app, mutableStateOf(false))
        }
        // Read from the stub, so these values made the round trip to the server.
        val config = backend.cobroOf(user).config
        // The switch is off, so the monthly rate goes as 0.
        assertEquals(listOf(250000.0, 15.0, 30.0, 6.0, 0.0), listOf(config.cupo_default, config.interes, config.cuotas.toDouble(), config.cuotas_semanal.toDouble(), config.interes_mensual))
        assertEquals(listOf("diario", "semanal", "mensual"), config.frecuencias_permitidas)

        // A new view model reads the saved settings through the same repository.
        val loanForm = ClientsViewModel(repository)
        compose.setContent {
            val interes by loanForm.cobroInteres.collectAsState()
            val cuotas by loanForm.cobroCuotas.collectAsState()
            val frecuencias by loanForm.cobroFrecuenciasPermitidas.collectAsState()
            // One Text joins the three flows, so a single match checks them together: the Double
            // prints as 15.0, the Int as 30, and the list in brackets.
            Text("$interes $cuotas $frecuencias")
        }
        compose.waitUntil(10000) { compose.onAllNodesWithText("15.0 30 [diario, semanal, mensual]").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun pickedPhotoIsUploaded() {
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val photo = File(app.cacheDir, "yo.jpg").apply { writeBytes(bytes) }
        // The picker answers at once with the file, as the system's would after a choice.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    // dispatchResult hands the file's Uri to the callback registered for this
                    // request code, without starting any activity.
                    dispatchResult(requestCode, Uri.fromFile(photo))
                }
            }
        }
        compose.setContent {
            // rememberLauncherForActivityResult reads this local, so the screen's picker uses the
            // registry above.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                ProfileScreen("Ana Perfil", repository, sid, null, onBack = {}, onLogout = {}, onViewLogs = {})
            }
        }
        // The avatar: the first clickable after the back row.
        compose.onAllNodes(hasClickAction())[1].performClick()
        // The stub sets the user's photo once the upload arrives.
        compose.waitUntil(10000) { user.foto != null }
        // The stored bytes are the same five written to the file.
        assertTrue(backend.photos.values.any { it.contentEquals(bytes) })
    }

    @Test
    fun paymentLinkOpensTheCheckoutWithTheSid() {
        showProfile()
        compose.onNodeWithText("Pagar suscripción mensual").performScrollTo().performClick()
        // The link is opened as an activity started from the application context.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(sid, intent.data!!.getQueryParameter("sid"))
        // The sid travels as a query parameter on this path.
        assertEquals("/individual_plan_payment.php", intent.data!!.path)
    }
}
