/*
 * Draws the label of a section chip on the glass card, in small semibold mint text. The label is
 * fixed when the instance is built, and calling the instance from a composable renders it.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Texto del chip de sección en la tarjeta de vidrio. */
internal class ClientEditSectionChipText(
    private val sectionChipText: String,
) {
    @Composable
    operator fun invoke() {
        // The padding sets the chip's size around the text, 12 dp at the sides and 6 dp above and
        // below.
        Text(
            sectionChipText,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = C_MINT_700,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.3.sp,
        )
    }
}
