/*
 * Draws the inside of the save button from the saving flag. While saving it shows a small white
 * spinner, an 8 dp gap and "Guardando..."; otherwise it shows only "Guardar orden".
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width

internal class SaveButtonContent(
    private val saving: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        // The spinner and spacer are emitted only while saving, so the content widens during a
        // save and shrinks back when saving turns false.
        if (saving.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            // The spacer keeps the spinner from touching the label text.
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = if (saving.value) "Guardando..." else "Guardar orden",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.15.sp,
        )
    }
}
