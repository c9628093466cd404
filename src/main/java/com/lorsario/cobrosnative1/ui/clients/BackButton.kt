/*
 * Wraps a back-arrow icon button as a callable object: each time invoke is composed it draws the
 * button, and a click runs the onBack callback given at construction.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
        )
    }
}
