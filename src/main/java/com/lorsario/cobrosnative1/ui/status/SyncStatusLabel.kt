/*
 * Draws the screen's overall sync badge from the list of still-active pending transactions: an 8dp
 * dot followed by a caption, both decided only by whether that list is empty. SyncStatusLabel is
 * private, so PendingStatusDot is the only way to reach it.
 */
package com.lorsario.cobrosnative1.ui.status

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity

@Composable
private fun SyncStatusLabel(activePending: List<PendingTransactionEntity>) {
    // An empty list gives "Sistema Sincronizado" in mint. A list with even one entry gives
    // "Pendiente de Sincronización" in red. The count itself is never shown.
    Text(
        text = if (activePending.isEmpty()) "Sistema Sincronizado" else "Pendiente de Sincronización",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (activePending.isEmpty()) C_MINT_700 else C_RED_700,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.15.sp
    )
}

/**
 * The status badge of the screen: a mint dot when nothing waits to upload, a red one otherwise,
 * followed by SyncStatusLabel.
 */
@Composable
internal fun PendingStatusDot(activePending: List<PendingTransactionEntity>) {
    // Only start padding is set here. The label's own 12dp horizontal padding supplies the gap
    // between dot and text.
    Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // In the empty case the dot uses C_MINT_600 while the caption uses C_MINT_700. Both use
        // C_RED_700 when anything is pending.
        Box(
            Modifier
                .size(8.dp)
                .background(if (activePending.isEmpty()) C_MINT_600 else C_RED_700, CircleShape)
        )
        SyncStatusLabel(activePending)
    }
}
