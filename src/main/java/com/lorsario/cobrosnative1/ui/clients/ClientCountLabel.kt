/*
 * Shows how many clients the shared list holds, as a small semibold caption in the mint colour
 * constant.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.ClienteDto

internal class ClientCountLabel(
    private val localClients: MutableState<List<ClienteDto>>
) {
    @Composable
    operator fun invoke() {
        // The list is read during composition, so replacing it (as the drag reorder does)
        // recomposes the label; three clients show as "3 clientes", and an empty list shows as "0
        // clientes".
        Text(
            text = "${localClients.value.size} clientes",
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 6.dp
            ),
            color = C_MINT_700,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.08.sp
        )
    }

}
