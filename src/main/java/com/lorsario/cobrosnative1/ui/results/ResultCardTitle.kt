/*
 * Draws a card heading as a single Text in the caller's accent colour, with fixed 12.5sp semibold
 * styling, 0.3sp letter spacing and padding of 12dp by 6dp.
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

internal class ResultCardTitle (private val title: String,
    private val accentColor: Color) {
    @Composable
    operator fun invoke() {
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = accentColor,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.3.sp
            )
    }
}
