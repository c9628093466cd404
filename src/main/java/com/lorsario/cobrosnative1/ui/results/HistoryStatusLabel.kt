/*
 * Shows a history entry's status text in the given color, with its first letter capitalized.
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

import com.lorsario.cobrosnative1.data.model.HistoryEntry

import java.util.Locale

@Composable
fun HistoryStatusLabel(entry: HistoryEntry, statusColor: Color) {
    // Only a lowercase first character is changed, using the default locale, so "pagado" becomes
    // "Pagado". The rest is left as it is, and an empty status stays empty.
    val display = entry.status.orEmpty().replaceFirstChar { c ->
        if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString()
    }
    Text(
        text = display,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = statusColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.1.sp,
    )
}
