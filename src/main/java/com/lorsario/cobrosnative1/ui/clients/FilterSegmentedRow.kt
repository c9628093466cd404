/*
 * Renders a three-option single-choice segmented control for choosing which clients the map shows.
 * The class does not hold the choice. The filter passed in decides which segment looks selected,
 * and a tap only reports the new filter through the callback. The caller must therefore pass the
 * updated filter back on the next composition for the highlight to move. Every tap, even on the
 * segment that is already selected, also clears the shared selected-client state, so no client
 * picked under the previous filter stays selected.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorsario.cobrosnative1.data.remote.ClienteDto

internal class FilterSegmentedRow(
    private val mapFilter: MapClientFilter,
    private val onMapFilterChanged: (MapClientFilter) -> Unit,
    private val selectedMapClient: MutableState<ClienteDto?>
) {
    @Composable
    operator fun invoke() {
        // A spacing of 0.dp places the three segments edge to edge with no gap between them.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 6.dp),
            space = 0.dp
        ) {
            // itemShape gets this button's position (0, 1 or 2) out of a count of 3, which gives
            // the outer segments their rounded ends. Adding or removing a segment means updating
            // the index and count on every button.
            SegmentedButton(
                selected = mapFilter == MapClientFilter.TODOS,
                onClick = {
                    onMapFilterChanged(MapClientFilter.TODOS)
                    selectedMapClient.value = null
                },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 3),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = C_MINT_500.copy(alpha = 0.12f),
                    activeContentColor = C_MINT_700,
                    inactiveContainerColor = Color.Transparent,
                    inactiveContentColor = Color(0xFF334155)
                ),
                label = { Text("Todos") }
            )
            SegmentedButton(
                selected = mapFilter == MapClientFilter.CON_PRESTAMO_ACTIVO,
                onClick = {
                    onMapFilterChanged(MapClientFilter.CON_PRESTAMO_ACTIVO)
                    selectedMapClient.value = null
                },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 3),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = C_MINT_500.copy(alpha = 0.12f),
                    activeContentColor = C_MINT_700,
                    inactiveContainerColor = Color.Transparent,
                    inactiveContentColor = Color(0xFF334155)
                ),
                label = { Text("Con préstamo") }
            )
            // This segment uses the red palette instead of mint, the same red PaidStatusDot uses
            // for clients who have not paid today.
            SegmentedButton(
                selected = mapFilter == MapClientFilter.PENDIENTES_HOY,
                onClick = {
                    onMapFilterChanged(MapClientFilter.PENDIENTES_HOY)
                    selectedMapClient.value = null
                },
                shape = SegmentedButtonDefaults.itemShape(index = 2, count = 3),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = C_RED_500.copy(alpha = 0.1f),
                    activeContentColor = C_RED_700,
                    inactiveContainerColor = Color.Transparent,
                    inactiveContentColor = Color(0xFF334155)
                ),
                label = { Text("Pendientes hoy") }
            )
        }
    }
}
