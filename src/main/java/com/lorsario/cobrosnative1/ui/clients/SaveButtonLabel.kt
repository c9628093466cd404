/*
 * Text-only save button label that switches between "Guardando..." and "Guardar orden" on the
 * saving flag; unlike SaveButtonContent it shows no spinner and uses 14.5 sp instead of 14 sp.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class SaveButtonLabel(
    private val saving: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (saving.value) "Guardando..." else "Guardar orden",
            fontSize = 14.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.15.sp,
        )
    }
}
