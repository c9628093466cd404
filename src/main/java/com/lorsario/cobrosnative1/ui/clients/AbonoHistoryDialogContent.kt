/*
 * Renders a client's abono history as the body of a dialog. An empty list yields a single message;
 * otherwise the abonos become a scrolling column of light grey cards. Each card's contents come
 * from AbonoHistoryDialogCardContent, which gets the same currency values and callbacks. The class
 * only stores its inputs, and calling the instance from a composable draws the list.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorsario.cobrosnative1.data.remote.AbonoDto

/** Lista de abonos del cliente (cuerpo del diálogo de historial). */
internal class AbonoHistoryDialogContent(
    private val abonos: List<AbonoDto>,
    private val currencySymbol: String,
    private val currencyCode: String,
    private val onEdit: (AbonoDto) -> Unit,
    private val onDelete: (AbonoDto) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The early return means no LazyColumn is composed for an empty list, so only the message
        // appears.
        if (abonos.isEmpty()) {
            Text("No hay abonos registrados.")
            return
        }
        // The 300 dp height caps the list, and longer histories scroll inside it.
        LazyColumn(
            modifier = Modifier.height(300.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(abonos) { ab ->
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF3F4F6)),
                ) {
                    // The edit and delete callbacks are passed through unchanged, so the caller
                    // decides what each one does with the chosen abono.
                    AbonoHistoryDialogCardContent(
                        abono = ab,
                        currencySymbol = currencySymbol,
                        currencyCode = currencyCode,
                        onEdit = onEdit,
                        onDelete = onDelete,
                    )
                }
            }
        }
    }
}
