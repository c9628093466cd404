/*
 * Renders the footer string given to the constructor as one padded, medium-weight text in
 * C_MINT_900, and Content must be called from a composable.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pie con resultado unificado.
 */
internal class ResultCardFooter(
    private val footer: String
) {
    @Composable
    fun Content() {
    // No maxLines or overflow is set, so a long footer wraps over as many lines as it needs.
    Text(
        footer,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = C_MINT_900,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.08.sp
    )
    }
}
