/*
 * Draws one cobro as a full-width white card showing its nombre_cobro; a tap anywhere on the card
 * passes that cobro to onSelect.
 */
package com.lorsario.cobrosnative1.ui.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.CobroSimpleDto

/** One route (cobro) of the account in the picker; a tap chooses it. */
@Composable
fun SelectCobroItem(cobro: CobroSimpleDto, onSelect: (CobroSimpleDto) -> Unit) {
    // clickable follows fillMaxWidth, so the whole card width takes taps, not just the text.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(0.8.dp, Color(0xFFCBD5E1)),
        modifier = Modifier.fillMaxWidth().clickable { onSelect(cobro) }
    ) {
        // The padding sits on the text, so the card's height comes from the text plus 14 dp above
        // and below.
        Text(
            cobro.nombre_cobro,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            color = Color(0xFF0B1220),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
