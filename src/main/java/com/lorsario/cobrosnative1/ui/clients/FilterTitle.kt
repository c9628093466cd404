/*
 * Chooses and draws the title of the client list from two filter flags.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class FilterTitle(private val filterDelinquent: Boolean, private val filterPendingToday: Boolean) {
    @Composable
    operator fun invoke() {
        // The delinquent flag is checked first, so when both flags are true the title is "Clientes
        // Atrasados". The plain "Clientes" shows only when both flags are false.
        val title = if (filterDelinquent) {
            "Clientes Atrasados"
        } else if (filterPendingToday) {
            "Clientes Pendientes"
        } else {
            "Clientes"
        }
        Text(
            text = title,
            color = C_DARK_TEXT,
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp,
            letterSpacing = (-0.2).sp
        )
    }
}
