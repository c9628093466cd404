/*
 * Draws a small circular marker for one client: mint when ha_pagado_hoy is true, red otherwise.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorsario.cobrosnative1.data.remote.ClienteDto

internal class PaidStatusDot(
    private val client: ClienteDto
) {
    @Composable
    operator fun invoke() {
        // Padding after size insets the background, so a 10dp box minus 3dp on each side paints a
        // 4dp circle.
        Box(
            Modifier
                .size(10.dp)
                .padding(3.dp)
                .background(
                    if (client.ha_pagado_hoy) C_MINT_600 else C_RED_500,
                    CircleShape
                )
        )
    }
}
