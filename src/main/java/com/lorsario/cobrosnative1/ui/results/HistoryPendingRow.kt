/*
 * Draws one pending-client row: the name plus an optional business and document line on the left,
 * then a badge chosen by atraso, then a small round lens button. The row keeps no state of its
 * own. A lens tap passes both callbacks, the pending list's scroll state and the client to
 * PendingLensClickHandler.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.model.PendingClientSimple

@Composable
fun HistoryPendingRow(
    pend: PendingClientSimple,
    onBeforeNavigate: (Int, LazyListState) -> Unit,
    listStatePending: LazyListState,
    onPendingLensClick: (PendingClientSimple) -> Unit,
    accentPending: Color,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take whatever width the badge and lens leave, so long
        // text is cut with an ellipsis instead of pushing them off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = pend.name.ifBlank { "Cliente #${pend.id}" },
                color = Color(0xFF0F172A),
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.02.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The spacer and meta line appear only when at least one of negocio or doc has text.
            if (!pend.negocio.isNullOrBlank() || !pend.doc.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                val meta = buildString {
                    if (!pend.negocio.isNullOrBlank()) append(pend.negocio)
                    // The separator is added only when both parts are present: negocio "Tienda"
                    // with doc "123" gives "Tienda  •  CC 123", and doc alone gives "CC 123".
                    if (!pend.negocio.isNullOrBlank() && !pend.doc.isNullOrBlank()) append("  •  ")
                    if (!pend.doc.isNullOrBlank()) append("CC " + pend.doc)
                }
                Text(
                    text = meta,
                    color = C_SOFT_GRAY,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Any positive atraso gets the red-tinted delay badge, while zero or a negative value gets
        // the amber on-time badge.
        if (pend.atraso > 0) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFEF2F2),
                border = BorderStroke(0.5.dp, Color(0xFFFECACA)),
            ) { PendingAccentLabel(pend, accentPending)() }
        } else {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFFFBEB),
                border = BorderStroke(0.5.dp, Color(0xFFFDE68A)),
            ) { OnTimeBadgeContent() }
        }
        Spacer(Modifier.width(4.dp))
        Surface(
            onClick = remember(onBeforeNavigate, listStatePending, onPendingLensClick, pend) {
                {
                    PendingLensClickHandler(onBeforeNavigate, listStatePending, onPendingLensClick, pend)()
                }
            },
            modifier = Modifier.size(26.dp),
            shape = CircleShape,
            color = C_MINT_500.copy(alpha = 0.12f),
        ) { LensIconContent() }
    }
}
