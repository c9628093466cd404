package com.lorsario.cobrosnative1.ui.status

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity

/**
 * An empty list means nothing is waiting to upload; even one pending entry switches both text and
 * color to the red pending state.
 */
@Composable
private fun SyncStatusLabel(activePending: List<PendingTransactionEntity>) {
    Text(
        text = if (activePending.isEmpty()) "Sistema Sincronizado" else "Pendiente de Sincronización",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (activePending.isEmpty()) C_MINT_700 else C_RED_700,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.15.sp
    )
}
