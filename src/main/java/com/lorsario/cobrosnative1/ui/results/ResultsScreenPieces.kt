package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable pieces of the results screen.
object ResultsScreenPieces {
    // Label of the button that opens the add-inyección dialog.
    internal val agregarInyeccionLabel: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = C_MINT_700)
        Spacer(Modifier.width(4.dp))
        Text(text = "Agregar", color = C_MINT_700, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
    }
}
