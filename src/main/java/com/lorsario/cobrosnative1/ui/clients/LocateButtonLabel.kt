/*
 * Builds the inner content of a location-refresh button and needs a Row scope to be placed in.
 * While locating.value is true it shows an 18dp white spinner and "OBTENIENDO...", and otherwise
 * an 18dp add icon and "ACTUALIZAR UBICACIÓN". The caller flips locating, and because the value is
 * read here, the label recomposes when it changes.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.LocateButtonLabel(locating: MutableState<Boolean>) {
    if (locating.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.2.dp
        )
        // Both branches add the same 8dp gap, so the text stays in the same place when the spinner
        // and icon swap.
        Spacer(Modifier.width(8.dp))
    } else {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
    }
    Text(
        text = if (locating.value) "OBTENIENDO..." else "ACTUALIZAR UBICACIÓN",
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.15.sp
    )
}
