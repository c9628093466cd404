/*
 * Draws a short label in small, semibold red text. The string is fixed when the object is built
 * and is shown unchanged each time invoke is composed.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ClientItemLabel(private val label: String) {
    @Composable
    operator fun invoke() {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = C_RED_500,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.1.sp
        )
    }
}
