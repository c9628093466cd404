/*
 * Shows a pending transaction's retry_count as an amber caption after the label "Intentos
 * fallidos: ".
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
internal fun RetryCountLabel(tx: com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity) {
    // It uses the same padding and 12sp size as ErrorMessageLabel. SemiBold weight and wider
    // letter spacing set it apart from the Medium red error caption.
    Text(
         text = "Intentos fallidos: " + tx.retry_count,
         modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
         color = C_AMBER_500,
         fontSize = 12.sp,
         fontWeight = FontWeight.SemiBold,
         letterSpacing = 0.05.sp
     )
}
