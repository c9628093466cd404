/*
 * Shows the latest sync result message, red when isErr is true and mint otherwise, with more
 * padding and larger text than the per-transaction captions.
 */
package com.lorsario.cobrosnative1.ui.status

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SyncMessageLabel(syncMessage: String?, isErr: Boolean) {
    // Because of !!, callers must show this only when syncMessage is non-null. A null value throws
    // NullPointerException during composition.
    Text(
        text = syncMessage!!,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (isErr) C_RED_700 else C_MINT_700,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.08.sp
    )
}
