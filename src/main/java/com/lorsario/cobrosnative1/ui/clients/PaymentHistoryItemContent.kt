package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Fila del historial de pagos: una tarjeta por cada pago de la lista.
class PaymentHistoryItemContent(
    val items: List<PaymentHistoryItem>,
    val currencySymbol: String,
    val currencyCode: String,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        it: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Local copy, so the checks below can fill in bits the caller left as zero.
        var `$changed` = `$changed`
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // A bit pair left zero is filled by asking the composer: changed sets 0x4 or 0x20,
        // unchanged sets 0x2 or 0x10.
        if (`$changed` and 0x6 == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(it)) 0x4 else 0x2)
        }
        if (`$changed` and 0x30 == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(index)) 0x20 else 0x10)
        }
        // The card is skipped only when both arguments read as unchanged and the composer allows
        // skipping.
        if (`$changed` and 0x93 == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, `$changed`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // index must be valid for items, or this throws.
            val item = items[index]
            `$composer`.startReplaceGroup(1688500817)
            sourceInformation(`$composer`, "C*1915@82476L38,1916@82566L46,1917@82639L1632,1912@82276L1995:ClientsScreen.kt#5n0ica")
            // The card receives time before date; keep that order in the arguments below.
            val (formattedDate, formattedTime) = formatDateTimeParts(item.fechaRaw)
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFCFDFE)),
                elevation = CardDefaults.cardElevation(0.dp),
                border = BorderStroke(0.6.dp, Color(0xFFE8EDF3)),
                content = rememberComposableLambda(
                    -212374304,
                    true,
                    PaymentHistoryCardContent(item, currencySymbol, currencyCode, formattedTime, formattedDate),
                ),
            )
            // This must close the startReplaceGroup above, or the composer's groups go out of
            // balance.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
