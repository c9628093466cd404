/*
 * Renders the "ACCIONES" section label followed by a white, rounded, bordered card whose contents
 * come from ClientDetailActionsColumn. The client data, context, callbacks and notify-dialog flag
 * are passed through unchanged, so this class only adds the framing. Its invoke is an extension on
 * LazyItemScope, so callers run it from inside a lazy list item.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.ClienteDto

internal class ClientDetailActionsCard(
    private val dto: ClienteDto,
    private val context: Context,
    private val onShowMap: () -> Unit,
    private val onEdit: () -> Unit,
    private val onViewAccounts: (ClienteDto) -> Unit,
    private val showNotifyDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text("ACCIONES", color = Color(0xFF6B7280), fontSize = 11.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
            border = BorderStroke(1.dp, Color(0xFFE5E7EB))
        ) {
            // Card's content lambda supplies a ColumnScope, which the column's invoke extension
            // needs, hence the call through with; a fresh column object is built on each
            // recomposition.
            with(ClientDetailActionsColumn(dto, context, onShowMap, onEdit, onViewAccounts, showNotifyDialog)) {
                invoke()
            }
        }
    }
}
