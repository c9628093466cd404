/*
 * Checks RouteOrderScreen's drag reordering, the saving of that order and the manual route list.
 * It uses a ClientsViewModel over a repository backed by BackendStub and an in-memory Room
 * database. logIn seeds three clients, logs in through ApiService for a session and syncs the
 * clients into the database before any screen is shown, so the screen reads them from there. Tests
 * drag cards by their "Arrastrar" handles and read the names back in the order the semantics tree
 * lists them.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.app.Application
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class RouteOrderScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * This class never resets the stub, so logIn uses a new email for each test.
     */
    private val backend = BackendStub.ensureStarted()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new instance for each test, so each test gets its own empty database.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private lateinit var repository: ClientsRepository
    private lateinit var ids: Map<String, Int>

    @Before
    fun logIn() = runBlocking {
        val email = "ruta${System.nanoTime()}@test.example"
        val user = backend.seedUser("Rita Ruta", email, "clave123")
        val cobro = backend.cobroOf(user)
        // All three share the surname "Ruta", which shownNames filters on; ids maps each first
        // name to its stub id.
        ids = listOf("Ana", "Bruno", "Carla").associateWith { backend.seedClient(cobro, it, "Ruta").id }
        val store = TokenStore(app)
        store.saveSid(ApiService.api.loginIndividual(email, "clave123").body()!!.sid!!)
        store.saveCobroInfo(cobro.id, cobro.nombre)
        repository = ClientsRepository(store, db)
        // getOrThrow makes setup fail if the sync fails.
        repository.syncClients().getOrThrow()
    }

    private fun showRoute(onClientClick: (ClienteDto) -> Unit = {}) {
        compose.setContent { RouteOrderScreen(ClientsViewModel(repository), onClientClick, onBack = {}) }
        // The screen is ready once all three drag handles are shown.
        compose.waitUntil(10000) { compose.onAllNodesWithContentDescription("Arrastrar").fetchSemanticsNodes().size == 3 }
    }

    /** Drags the handle up by rows cards (a card and its gap are 72 dp). */
    private fun dragUp(handle: Int, rows: Float) {
        // The move is split into 20 steps; for 2.6 rows each step is 72 × 2.6 / 20 = 9.36 dp.
        val step = with(compose.density) { 72.dp.toPx() } * rows / 20
        // The handle's own node: the card merges it into its own, centred elsewhere.
        compose.onAllNodesWithContentDescription("Arrastrar", useUnmergedTree = true)[handle].performTouchInput {
            down(center)
            repeat(20) { moveBy(Offset(0f, -step)) }
            up()
        }
    }

    private fun shownNames() = compose.onAllNodesWithText(" Ruta", substring = true).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text }.filter { " Ruta" in it } }

    @Test
    fun draggedThirdClientLeadsTheSavedOrderThatANewViewModelReads() {
        showRoute()
        // 2.6 rows carry Carla's card past both cards above it.
        dragUp(handle = 2, rows = 2.6f)
        assertEquals(listOf("Carla Ruta", "Ana Ruta", "Bruno Ruta"), shownNames())
        compose.onNodeWithText("Guardar orden").performClick()
        compose.waitUntil(10000) { compose.onAllNodesWithText("Orden guardado").fetchSemanticsNodes().isNotEmpty() }

        // As after a new start: a new repository over the same store, and a new view model.
        val again = ClientsViewModel(ClientsRepository(TokenStore(app), db))
        // Reads the saved order through the new repository.
        again.loadCustomRouteOrder()
        // The ids in the dragged order, Carla first.
        val expected = listOf(ids["Carla"], ids["Ana"], ids["Bruno"])
        // Its scope runs on the main Looper, which nothing on screen drives for it.
        compose.waitUntil(10000) { shadowOf(Looper.getMainLooper()).idle(); again.customRouteOrder.value == expected }
    }

    @Test
    fun draggingWhileSearchingShowsTheMessageAndMovesNothing() {
        showRoute()
        compose.onNode(hasSetTextAction()).performTextInput("Carla")
        // With a search active, the drag is refused and the message below is shown.
        dragUp(handle = 0, rows = 2.6f)
        compose.onNodeWithText("Limpiá la búsqueda antes de mover el orden.").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        assertEquals(listOf("Ana Ruta", "Bruno Ruta", "Carla Ruta"), shownNames())
        // Carla's card still shows its position, 3.
        compose.onNode(hasText("Carla Ruta") and hasText("3")).assertExists()
    }

    @Test
    fun manualRouteListFollowsTheSavedOrderAndATapSelects() {
        // Saved before the screen is shown, so its view model reads this order.
        runBlocking { repository.saveCustomRouteOrder(listOf(ids["Bruno"]!!, ids["Carla"]!!, ids["Ana"]!!)) }
        var selected: ClienteDto? = null
        showRoute { selected = it }
        compose.onNodeWithText("Ver ruta").performClick()
        compose.onNodeWithText("Ruta manual").assertExists()
        // The manual list follows the saved order, not the order of seeding.
        compose.waitUntil(10000) { shownNames() == listOf("Bruno Ruta", "Carla Ruta", "Ana Ruta") }
        compose.onNodeWithText("Bruno Ruta").performClick()
        assertEquals(ids["Bruno"], selected?.id)
    }
}
