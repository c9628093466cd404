package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ResultCardTitle (private val title: String,
    private val accentColor: Color) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int) {
        // Same rule as the dialog content: only (changed and 3) == 2 with a skipping composer
        // keeps the previous title unrecomposed.
        val dirty = changed
        // Skip when nothing changed and the composer allows skipping
        if (dirty and 0x3 != 2 || !composer.skipping) {
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = accentColor,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.3.sp
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
