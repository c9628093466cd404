/*
 * Renders one history entry as a row with the description, time and an optional status pill on the
 * left, and the formatted amount plus an optional round navigation button on the right. Tapping
 * the button first calls onBeforeNavigate with tab 0 and the list state, then opens either the
 * loan by id or a client matched by name or document.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.model.HistoryEntry
import com.lorsario.cobrosnative1.utils.CurrencyUtils

@Composable
fun HistoryEntryContent(
    entry: HistoryEntry,
    symbol: String,
    code: String,
    onBeforeNavigate: (targetTab: Int, listState: LazyListState) -> Unit,
    listState: LazyListState,
    onLoanSelected: (Int) -> Unit,
    onClientByContextSelected: (String?, String?) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes this column take whatever width is left, so the amount on the right
        // stays visible while a long description is cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(entry.description, color = C_DARK_TEXT, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.05.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            Text(entry.time, color = C_SOFT_GRAY, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.05.sp)
            if (entry.status != null) {
                Spacer(Modifier.height(3.dp))
                // Matching ignores case, so "Aprobado" and "APROBADO" both get C_MINT_700. Any
                // other non-null status, such as "pendiente", falls to the last branch.
                val statusTextColor = when {
                    entry.status.equals("aprobado", ignoreCase = true) -> C_MINT_700
                    entry.status.equals("rechazado", ignoreCase = true) -> Color(0xFFEF4444)
                    else -> Color(0xFFF59E0B)
                }
                // The pill background reuses the label color at 12% alpha, so its tint always
                // follows the status.
                Surface(
                    modifier = Modifier.wrapContentWidth(),
                    shape = CircleShape,
                    color = statusTextColor.copy(alpha = 0.12f)
                ) {
                    HistoryStatusLabel(entry, statusTextColor)
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The symbol and code arguments only reach this formatting call.
            Text(CurrencyUtils.formatCurrency(entry.amount, symbol, code), color = C_MINT_700, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.02.sp)

            val targetLoanId = entry.loanId
            // One non-blank field is enough, either the name or the document.
            val hasClientRef = !entry.clientName.isNullOrBlank() || !entry.clientDoc.isNullOrBlank()
            // A loanId of 0 or less counts as missing. For example, loanId 0 with document "123"
            // still shows the button and leads to a client lookup. A null loanId with a blank name
            // and document shows no button.
            val canNavigate = (targetLoanId != null && targetLoanId > 0) || hasClientRef
            if (canNavigate) {
                // The loan id wins when both a loan and client data are present. onBeforeNavigate
                // always runs before either selection callback, so it sees the list state before
                // the screen changes.
                Surface(
                    onClick = {
                        onBeforeNavigate(0, listState)
                        if (targetLoanId != null && targetLoanId > 0) {
                            onLoanSelected(targetLoanId)
                        } else {
                            // Either value may be null or blank here, and both are passed as they
                            // are.
                            onClientByContextSelected(entry.clientName, entry.clientDoc)
                        }
                    },
                    modifier = Modifier.size(26.dp),
                    shape = CircleShape,
                    color = C_MINT_500.copy(alpha = 0.12f),
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Filled.ArrowForwardIos,
                            contentDescription = "Ir al crédito",
                            tint = C_MINT_700,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
            } else {
                // Espaciador para mantener la alineación horizontal cuando no hay navegación
                Spacer(modifier = Modifier.size(26.dp))
            }
        }
    }
}
