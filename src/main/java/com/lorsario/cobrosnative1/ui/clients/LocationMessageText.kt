/*
 * Shows the current location message as full-width semibold text, in red when isError is true and
 * in mint otherwise.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LocationMessageText(isError: Boolean, locationMessage: MutableState<String?>) {
    // The caller must compose this only while locationMessage.value is non-null, because the !!
    // throws on null.
    Text(
        text = locationMessage.value!!,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (isError) C_RED_500 else C_MINT_700,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.08.sp
    )
}
