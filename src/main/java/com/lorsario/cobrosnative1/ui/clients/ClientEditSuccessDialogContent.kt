/*
 * Renders the body of an information dialog: a tinted circular icon badge, a title, the message
 * from editMessage and a right-aligned "Listo" button. The button hides the dialog by writing
 * false to the caller's showSuccessDialog state, then runs onBack. Because editMessage is read
 * during composition, the message text follows any change to that state.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ClientEditSuccessDialogContent(
    editMessage: State<String?>,
    onBack: () -> Unit,
    showSuccessDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Surface(shape = CircleShape, color = C_MINT_600.copy(alpha = 0.14f)) {
            Text("ℹ️", modifier = Modifier.padding(14.dp), fontSize = 20.sp)
        }
        Text("Información", color = C_DARK_TEXT, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
        // The non-null assertion throws if editMessage holds null when this composes, so callers
        // must show this content only while a message is set.
        val message = editMessage.value!!
        Text(message, color = Color(0xFF334155), fontSize = 14.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.05.sp, lineHeight = 20.sp)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Keying remember on onBack rebuilds the click lambda only when onBack changes, so
            // ordinary recompositions reuse the same instance.
            Surface(
                onClick = remember(onBack) {
                    {
                        // The visibility flag is cleared before onBack runs, so the dialog is
                        // already marked hidden by the time the back action starts.
                        showSuccessDialog.value = false
                        onBack()
                    }
                },
                modifier = Modifier.height(44.dp).padding(horizontal = 6.dp),
                shape = RoundedCornerShape(14.dp),
                color = C_MINT_500.copy(alpha = 0.10f)
            ) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Listo", color = C_DARK_TEXT, fontWeight = FontWeight.SemiBold) } }
        }
    }
}
