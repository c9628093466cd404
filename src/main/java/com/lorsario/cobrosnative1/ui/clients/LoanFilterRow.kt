/*
 * Shows a three-way segmented control that picks which clients to list by loan status, using one
 * shared MutableState. Each button compares the state's current value by identity with its own
 * option to decide whether it looks selected. A click stores that option back into the state, so
 * any composable reading the state recomposes with the new choice.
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

/**
 * The caller owns loanFilter, and this class never sets an initial value. The first selection
 * shown is whatever the state holds, and a value other than these three options leaves no button
 * selected.
 */
internal class LoanFilterRow(private val loanFilter: MutableState<ClientLoanFilter>) {
    @Composable
    operator fun invoke() {
        // itemShape(index, 3) gives each button the corner shape for its position among three.
        // Adding or removing a button means changing these indices and the count together. All
        // three buttons share one colour set: a mint fill at 12% alpha when active, and a
        // transparent fill otherwise.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            content = {
                val allSelected = loanFilter.value === ClientLoanFilter.TODOS
                SegmentedButton(
                    selected = allSelected,
                    onClick = { loanFilter.value = ClientLoanFilter.TODOS },
                    shape = SegmentedButtonDefaults.itemShape(0, 3),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = C_MINT_500.copy(alpha = 0.12f),
                        activeContentColor = C_MINT_700,
                        inactiveContainerColor = Color.Transparent,
                        inactiveContentColor = Color(4281549141L)
                    ),
                    label = { Text("Todos") }
                )
                val activeLoanSelected = loanFilter.value === ClientLoanFilter.CON_PRESTAMO_ACTIVO
                SegmentedButton(
                    selected = activeLoanSelected,
                    onClick = { loanFilter.value = ClientLoanFilter.CON_PRESTAMO_ACTIVO },
                    shape = SegmentedButtonDefaults.itemShape(1, 3),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = C_MINT_500.copy(alpha = 0.12f),
                        activeContentColor = C_MINT_700,
                        inactiveContainerColor = Color.Transparent,
                        inactiveContentColor = Color(4281549141L)
                    ),
                    label = { Text("Con préstamo activo") }
                )
                val noActiveLoanSelected = loanFilter.value === ClientLoanFilter.SIN_PRESTAMO_ACTIVO
                SegmentedButton(
                    selected = noActiveLoanSelected,
                    onClick = { loanFilter.value = ClientLoanFilter.SIN_PRESTAMO_ACTIVO },
                    shape = SegmentedButtonDefaults.itemShape(2, 3),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = C_MINT_500.copy(alpha = 0.12f),
                        activeContentColor = C_MINT_700,
                        inactiveContainerColor = Color.Transparent,
                        inactiveContentColor = Color(4281549141L)
                    ),
                    label = { Text("Sin préstamo activo") }
                )
            }
        )
    }
}
