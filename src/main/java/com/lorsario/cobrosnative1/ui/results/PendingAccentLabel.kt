/*
 * Draws a small bold label with the delay value of one pending client, in the accent colour passed
 * in.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PendingAccentLabel(
    private val pend: com.lorsario.cobrosnative1.data.model.PendingClientSimple,
    private val accentPending: Color
) {
    @Composable
    operator fun invoke() {
        // The text is the fixed prefix plus the client's atraso value, so a value of 3 reads
        // Atraso 3; only the colour varies between callers.
        Text(
            text = "Atraso ${pend.atraso}",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = accentPending,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.05.sp
        )
    }
}
