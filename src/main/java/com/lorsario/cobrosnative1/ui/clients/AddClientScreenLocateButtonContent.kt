/*
 * Draws the inside of the locate button: a white location icon, an 8 dp gap and a white label
 * whose text depends on locating. It is a RowScope extension, so it can only be called inside a
 * Row, such as a button's content lambda.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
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
private fun RowScope.AddClientScreenLocateButtonContent(locating: MutableState<Boolean>) {
    // The icon has no content description because the label next to it already states the action,
    // so the icon is only decorative.
    Icon(
                    imageVector = Icons.Filled.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
                Spacer(Modifier.width(8.dp))
                // locating.value is read during composition, so setting it to true recomposes the
                // label into the in-progress text.
                Text(
                    text = if (locating.value) "Obteniendo ubicación..." else "OBTENER UBICACION",
                    color = Color.White,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.15.sp
                )
}
