/*
 * Fills a button row with a small white progress spinner while liquidation is loading, or the text
 * label otherwise. The loading flag is fixed at construction, so showing a different state needs a
 * new instance.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class LiquidateButtonContent(
    private val liquidationLoading: Boolean
) {
    @Composable
    operator fun RowScope.invoke() {
        if (liquidationLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(text = "Liquidar")
        }
    }
}
