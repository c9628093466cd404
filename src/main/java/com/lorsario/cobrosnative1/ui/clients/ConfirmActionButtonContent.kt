/*
 * Fills a confirm button's row with either an 18 dp white progress spinner or the label
 * "Confirmar", switching on loading.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Confirm button label: a small spinner while the action runs, otherwise the text.
 */
@Composable
internal fun RowScope.ConfirmActionButtonContent(loading: Boolean) {
    // Exactly one child is emitted either way, so the row holds a single item whether or not the
    // action is running.
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White
        )
    } else {
        Text("Confirmar")
    }
}
