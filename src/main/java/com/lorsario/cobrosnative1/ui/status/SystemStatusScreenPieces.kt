/*
 * Holds four composable lambdas as internal mutable vars, each drawing one fixed icon or text with
 * sizes and colors from the C_ constants. Because they are vars, code in the same module can
 * reassign any of them, and callers render whatever lambda is current when they invoke it.
 */
package com.lorsario.cobrosnative1.ui.status

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable pieces of the system status screen: back icon, queue label and status icons.
object SystemStatusScreenPieces {
    /**
     * Sized 22dp with no padding, so the arrow fills the whole box; "Volver" is what accessibility
     * services announce.
     */
    internal var backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "Volver",
            modifier = Modifier.size(22.dp),
            tint = C_DARK_TEXT
        )
    }

    /**
     * The padding sits inside the text's own bounds, adding 12dp on each side and 6dp above and
     * below.
     */
    internal var queueLabel: @Composable () -> Unit = {
        Text(
            text = "Cola de Transacciones",
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 6.dp
            ),
            color = C_MINT_700,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.3.sp
        )
    }

    /**
     * Padding applied after size shrinks the glyph inside the fixed box: 56 − 2×8 leaves 40dp. The
     * null description keeps screen readers from announcing it.
     */
    internal var syncedIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier
                .size(56.dp)
                .padding(8.dp),
            tint = C_MINT_600
        )
    }

    /**
     * Same size-then-padding order gives an 18dp glyph (30 − 2×6). Unlike the synced icon, it
     * carries a spoken description.
     */
    internal var pendingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = "Pendiente",
            modifier = Modifier
                .size(30.dp)
                .padding(6.dp),
            tint = C_AMBER_500
        )
    }

}
