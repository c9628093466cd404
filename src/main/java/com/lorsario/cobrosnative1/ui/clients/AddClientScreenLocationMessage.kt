/*
 * Shows the location status text in C_RED_500 when isErrorMsg is true and in C_MINT_700 otherwise,
 * using small medium-weight type.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AddClientScreenLocationMessage(isErrorMsg: Boolean, locationMessage: MutableState<String?>) {
    // locationMessage.value is force-unwrapped, so callers must compose this only while the
    // message is non-null, since a null value throws.
    Text(
                    text = locationMessage.value!!,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (isErrorMsg) C_RED_500 else C_MINT_700,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.05.sp
                )
}
