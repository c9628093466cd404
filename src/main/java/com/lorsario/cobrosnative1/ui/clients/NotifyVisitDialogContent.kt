/*
 * Draws the body of a non-payment notice dialog: a red icon badge with a title, a radio-style list
 * built from the given options, a free-text field that appears only while "Otro" is chosen, and
 * cancel and notify buttons. Tapping an option writes the caller's selectedOption, which
 * recomposes the highlight and decides whether the text field shows. Typing writes otherDetail.
 * The notify button fires onConfirm only when an option is chosen and, for "Otro", the detail is
 * not blank.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isBlank
import kotlin.text.isNotBlank

/**
 * Renders the dialog body. Selection and free text live in MutableState owned by the caller, so
 * this function only reads and writes them and keeps no state of its own.
 */
@Composable
internal fun NotifyVisitDialogContent(
    options: List<String>,
    selectedOption: MutableState<String>,
    otherDetail: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (String, String?) -> Unit,
) {
        // Sections are spaced 12dp apart. The smaller bottom padding leaves less room under the
        // button row than above the title.
        Column(
            modifier = Modifier.padding(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Icon badge + title
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The badge uses the icon's red at 12% alpha. The 50dp box centres the 24dp icon
                // inside the circle.
                Surface(shape = CircleShape, color = C_RED_500.copy(alpha = 0.12f)) {
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.size(50.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null content description marks the icon as decorative, so
                        // accessibility services skip it and read the title instead.
                        Icon(Icons.Outlined.LocationOff, null, tint = C_RED_500, modifier = Modifier.size(24.dp))
                    }
                }
                Text("Notificar No Pago", color = C_DARK_TEXT, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
            }

            // Selectable options
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Rows follow list order. Selection is matched by string equality, so two equal
                // strings in options would both highlight together. An empty list shows no rows.
                for (option in options) {
                    // This one flag drives four things: the row's tinted background, the ring
                    // colour, the inner dot, and the text weight and opacity.
                    val isSelected = selectedOption.value == option
                    Surface(
                        onClick = { selectedOption.value = option },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = if (isSelected) C_MINT_600.copy(alpha = 0.10f) else Color.Transparent,
                    ) {
                        // Making the whole Surface clickable lets a tap anywhere on the row select
                        // it, not just a tap on the circle.
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The radio indicator is drawn by hand as an 18dp circle with a 2dp
                            // ring. An 8dp filled dot appears inside it only when the row is
                            // selected.
                            androidx.compose.foundation.layout.Box(
                                modifier = Modifier.size(18.dp).clip(CircleShape).border(2.dp, if (isSelected) C_MINT_500 else C_STROKE, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (isSelected) androidx.compose.foundation.layout.Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(C_MINT_500))
                            }
                            // weight(1f) gives the label the rest of the row's width, so long
                            // option text wraps instead of pushing the row wider.
                            Text(
                                option,
                                color = if (isSelected) C_DARK_TEXT else C_DARK_TEXT.copy(alpha = 0.7f),
                                fontSize = 13.5.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }

            // "Otro" free-text field
            if (selectedOption.value == "Otro") {
                // Switching away from "Otro" hides the field but leaves otherDetail's text in
                // place. Re-selecting "Otro" shows that earlier text again.
                OutlinedTextField(
                    value = otherDetail.value,
                    onValueChange = { otherDetail.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Escribe el motivo...", fontSize = 12.sp) },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = C_DARK_TEXT, unfocusedTextColor = C_DARK_TEXT,
                        cursorColor = C_MINT_500, focusedBorderColor = C_MINT_500, unfocusedBorderColor = C_BORDER_IN,
                    ),
                )
            }

            // Buttons
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Cancel hands off to onDismiss and does not reset selectedOption or otherDetail.
                Surface(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFF1F5F9),
                ) { Box(contentAlignment = Alignment.Center) { Text("Cancelar", color = C_SLATE, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) } }
                // Some example values. An empty selection gives false. "Otro" with only spaces
                // gives false. "Otro" with real text gives true. Any other non-empty option gives
                // true whatever the detail holds. Only non-emptiness is checked, so a preset value
                // that is missing from options still enables the button.
                val canConfirm = selectedOption.value.isNotEmpty() && (selectedOption.value != "Otro" || otherDetail.value.isNotBlank())
                // enabled = canConfirm blocks taps while the condition is false. The click lambda
                // checks the "Otro" detail again before calling onConfirm.
                Surface(
                    onClick = {
                        if (canConfirm && !(selectedOption.value == "Otro" && otherDetail.value.isBlank())) {
                            // The detail is sent only for "Otro" and is null otherwise, so stale
                            // hidden text is never forwarded. Confirming does not call onDismiss;
                            // closing the dialog is up to onConfirm.
                            onConfirm(selectedOption.value, if (selectedOption.value == "Otro") otherDetail.value else null)
                        }
                    },
                    modifier = Modifier.weight(1f).height(46.dp),
                    enabled = canConfirm,
                    shape = RoundedCornerShape(14.dp),
                    color = if (canConfirm) C_MINT_500 else C_MINT_500.copy(alpha = 0.55f),
                    contentColor = Color.White,
                    tonalElevation = 0.dp,
                ) { Box(contentAlignment = Alignment.Center) { Text("Notificar", fontSize = 13.sp, fontWeight = FontWeight.Bold) } }
            }
        }
}
