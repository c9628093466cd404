package com.lorsario.cobrosnative1.ui.status

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.remote.ApiService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub
import stubs.backend.Cobro

@RunWith(RobolectricTestRunner::class)
class SystemStatusScreenTest {
    @get:Rule val compose = createComposeRule()
    private val backend = BackendStub.ensureStarted()
    private lateinit var cobro: Cobro
    private lateinit var repository: ClientsRepository

    @Before
    fun logIn() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val email = "estado${System.nanoTime()}@test.example"
        val user = backend.seedUser("Beto Estado", email, "clave123")
        cobro = backend.cobroOf(user)
        backend.seedClient(cobro, "Carla", "Uno")
        val store = TokenStore(app)
        // A refused login has no sid, so the !! fails setup here rather than in a test.
        store.saveSid(ApiService.api.loginIndividual(email, "clave123").body()!!.sid!!)
        store.saveCobroInfo(cobro.id, cobro.nombre)
        // A fresh in-memory database per test keeps the earlier tests' rows out of the local data.
        repository = ClientsRepository(store, Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build())
        repository.syncClients().getOrThrow()
    }

    private fun showStatus() = compose.setContent { SystemStatusScreen(SystemStatusViewModel(repository), onBack = {}) }

    @Test
    fun operationQueuedWhileServerIsDownIsListedWithItsError() {
        // single() also checks that logIn's sync stored exactly the one seeded client.
        val clientId = runBlocking { repository.clients.first().single().id }
        backend.stop()
        try {
            runBlocking {
                repository.recordVisit(clientId, "No estaba", "", null, null)
                repository.syncPendingTransactions()
            }
        } finally {
            backend.start()
        }
        showStatus()
        // The view model loads asynchronously, so the test waits for the queued operation's name
        // before asserting.
        compose.waitUntil(10000) { compose.onAllNodesWithText("RECORD_VISIT").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Pendiente de Sincronización").assertExists()
        compose.onNodeWithText("Transacciones Pendientes: 1").assertExists()
        compose.onNodeWithText("Error: Sin conexión", substring = true).assertExists()
        // There was one sync attempt while the server was down, hence one failure.
        compose.onNodeWithText("Intentos fallidos: 1").assertExists()
    }

    @Test
    fun syncNowBringsAClientTheServerGainedMeanwhile() {
        // Diego is seeded after logIn's sync, so only the sync the button starts can bring him.
        backend.seedClient(cobro, "Diego", "Nuevo")
        showStatus()
        compose.onNodeWithContentDescription("Sincronizar ahora").performClick()
        compose.waitUntil(10000) { compose.onAllNodesWithText("Sincronización exitosa").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(runBlocking { repository.clients.first() }.any { it.nombre == "Diego" })
    }
}
