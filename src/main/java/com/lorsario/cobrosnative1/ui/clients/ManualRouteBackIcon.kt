/*
 * Draws a back-arrow button that calls the caller's onBack on tap; the arrow mirrors itself in
 * right-to-left layouts.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ManualRouteBackIcon(
    onBack: () -> Unit
) {
        IconButton(onClick = onBack) {
            // "Volver" is the content description that accessibility services read aloud.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
        }
    }
