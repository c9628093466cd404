/*
 * Draws the "Cancelar" label as semibold text in a fixed opaque colour, for use inside row content
 * such as a button body.
 */
package com.lorsario.cobrosnative1.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object CancelarLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Cancelar", color = Color(0xFF475569), fontWeight = FontWeight.SemiBold)
    }
}
