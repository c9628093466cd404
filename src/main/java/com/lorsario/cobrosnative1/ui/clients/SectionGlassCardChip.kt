/*
 * Renders a section label as small semibold text in C_MINT_700, padded 12 dp horizontally and 6 dp
 * vertically.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SectionGlassCardChip(sectionChipText: String) {
    // Only the text varies, since color, size and spacing are fixed, so every chip looks the same
    // apart from its label.
    Text(
                    text = sectionChipText,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = C_MINT_700,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.3.sp
                )
}
