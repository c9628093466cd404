/*
 * Holds one payment history entry as plain text values.
 */
package com.lorsario.cobrosnative1.ui.clients

/**
 * Amount and date may be null; the date is kept as an unparsed string.
 */
data class PaymentHistoryItem(
    val concepto: String,
    val monto: String?,
    val fechaRaw: String?
) {
}
