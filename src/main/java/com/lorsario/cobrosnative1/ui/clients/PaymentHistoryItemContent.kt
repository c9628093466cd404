/*
 * Renders one payment-history row as a card, taking the payment at the given index from the list
 * held at construction. The raw date is split into formatted date and time parts. The card's inner
 * content is built by PaymentHistoryCardContent from the item, those parts and the currency symbol
 * and code.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Fila del historial de pagos: una tarjeta por cada pago de la lista.
class PaymentHistoryItemContent(
    val items: List<PaymentHistoryItem>,
    val currencySymbol: String,
    val currencyCode: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within the bounds of items, or the list lookup throws.
        val item = items[index]
        val (formattedDate, formattedTime) = formatDateTimeParts(item.fechaRaw)
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFCFDFE)),
            elevation = CardDefaults.cardElevation(0.dp),
            border = BorderStroke(0.6.dp, Color(0xFFE8EDF3)),
            content = PaymentHistoryCardContent(item, currencySymbol, currencyCode, formattedTime, formattedDate),
        )
    }
}
