/*
 * Draws the "Ver Lista" label as white semibold text, for use inside row content such as a button
 * body.
 */
package com.lorsario.cobrosnative1.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object VerListaLabel {
    /**
     * The RowScope receiver limits where this can be called; the Text itself does not use it.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text("Ver Lista", color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}
