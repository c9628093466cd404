/*
 * Lays out the clients screen: a search field, a loan filter row and a banner, then one body
 * chosen from an error, a first-load spinner, an empty message or the client list. All data and
 * callbacks come from the caller. The search field shows searchQuery and sends each edit back
 * through onSearchQueryChange.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * Root surface for the clients screen, laid out inside the scaffold padding.
 */
@Composable
internal fun ClientsScreenSurface(
    paddingValues: PaddingValues,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    filterDelinquent: Boolean,
    filterPendingToday: Boolean,
    displayClients: List<ClienteDto>,
    listState: LazyListState,
    onClientClick: (ClienteDto) -> Unit,
    loanFilterState: MutableState<ClientLoanFilter>,
    errorState: State<String?>,
    loadingState: State<Boolean>,
    hasLoadedOnceState: MutableState<Boolean>,
    onRetry: () -> Unit,
) {
    // Fills the space left by the scaffold padding and paints it light grey behind every child.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        color = Color(0xFFF3F4F6)
    ) {
        Column(Modifier.fillMaxSize()) {
            // The field only displays searchQuery, so typed text appears only after the caller
            // stores the new value and recomposes with it.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { onSearchQueryChange(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Buscar por nombre, cédula o teléfono") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White
                )
            )
            // LoanFilterRow returns a composable lambda that is invoked right away, and it
            // receives the MutableState itself rather than a value plus a callback.
            LoanFilterRow(loanFilterState)()
            CollectionsFilterBanner()
            // Branches are tested top to bottom, so a non-null error hides everything else, even a
            // list that has already loaded.
            when {
                errorState.value != null -> ErrorState(
                    message = errorState.value.orEmpty(),
                    onRetry = onRetry
                )

                // The spinner shows only before the first load. With loading=true,
                // hasLoadedOnce=true and three clients, the list stays on screen during the
                // reload.
                loadingState.value && !hasLoadedOnceState.value -> LoadingState()
                // Reached only with no error and no first-load spinner. The current query is
                // passed along with the empty result.
                displayClients.isEmpty() -> EmptyClientsState(searchQuery)
                else -> ClientList(
                    clients = displayClients,
                    listState = listState,
                    onClientClick = onClientClick
                )
            }
        }
    }
}
