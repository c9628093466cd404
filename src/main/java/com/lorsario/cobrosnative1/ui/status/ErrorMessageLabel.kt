/*
 * Renders one pending transaction's stored error message as a small red caption after the prefix
 * "Error: ".
 */
package com.lorsario.cobrosnative1.ui.status

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity

@Composable
internal fun ErrorMessageLabel(tx: com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity) {
    // It matches RetryCountLabel's 10dp by 5dp padding and 12sp size. Only the colour, the Medium
    // weight and the tighter letter spacing differ.
    Text(
        text = "Error: " + tx.error_message,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = C_RED_700,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.02.sp
    )
}
