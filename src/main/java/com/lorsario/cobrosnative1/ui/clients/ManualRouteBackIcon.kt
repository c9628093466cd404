package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ManualRouteBackIcon(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // Arrow flips in right-to-left layouts; "Volver" is the accessibility description.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
        }
    }
}
