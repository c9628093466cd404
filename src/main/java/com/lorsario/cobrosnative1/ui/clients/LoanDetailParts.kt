/*
 * Holds the building blocks of the loan detail and accounts screens: loan and stat cards,
 * payment-history card bodies, and the confirm-button label. It also holds pure helpers that
 * derive values from loan data. calculateDaysOverdue counts overdue days from the cuotas,
 * formatDateTimeParts splits server timestamps for display, and buildWhatsappSaldoMessage composes
 * a balance text that openWhatsAppMessage sends through a wa.me link. Amounts are read with
 * CurrencyUtils.parseFlexibleNumber, and unparseable or null values are shown as 0.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData
import com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto
import com.lorsario.cobrosnative1.utils.CurrencyUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/** One loan of the accounts drawer: code and date on the left, balance and amount on the right. */
@Composable
fun LoanItemCard(loan: PrestamoResumenDto, onClick: () -> Unit, currencySymbol: String, currencyCode: String) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(0.8.dp, Color(0xFFE2E8F0))
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // With no loan code, the card falls back to "Prestamo #" plus the numeric id.
                Text(loan.codigo_prestamo ?: "Prestamo #${loan.id}", color = Color(0xFF0F172A), fontWeight = FontWeight.Bold)
                Text("Fecha: ${loan.fecha ?: "-"}", color = C_SOFT_GRAY, fontSize = 12.sp)
                // Only the first character is uppercased, so "activo" shows as "Activo" and the
                // rest keeps its server casing.
                Text(loan.estado.replaceFirstChar { it.uppercase() }, color = C_MINT_700, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Balance and amount are parsed and then formatted, and a value that does not
                // parse is displayed as zero in the given currency.
                Text("Saldo ${CurrencyUtils.formatCurrency(CurrencyUtils.parseFlexibleNumber(loan.saldo) ?: 0.0, currencySymbol, currencyCode)}", color = Color(0xFF0F172A), fontWeight = FontWeight.Bold)
                Text("Valor ${CurrencyUtils.formatCurrency(CurrencyUtils.parseFlexibleNumber(loan.monto) ?: 0.0, currencySymbol, currencyCode)}", color = C_SOFT_GRAY, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Stat card of the loan detail. isLive draws it in red (pending multas); onClick makes the whole
 * card a target and onActionClick adds a separate "+" button.
 */
@Composable
fun DetailCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    isFullWidth: Boolean = false,
    isLive: Boolean = false,
    onClick: (() -> Unit)? = null,
    onActionClick: (() -> Unit)? = null,
) {
    // The card is clickable only when onClick is given; otherwise the passed modifier is used
    // untouched.
    Card(
        modifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (isLive) Color(0xFFFEF2F2) else Color.White),
        border = BorderStroke(0.8.dp, if (isLive) C_RED_500 else Color(0xFFE2E8F0))
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A full-width card centers its text and enlarges the value from 15sp to 20sp.
            Column(Modifier.weight(1f), horizontalAlignment = if (isFullWidth) Alignment.CenterHorizontally else Alignment.Start) {
                Text(label, color = C_SOFT_GRAY, fontSize = 12.sp)
                Text(value, color = if (isLive) C_RED_700 else Color(0xFF0F172A), fontWeight = FontWeight.Bold, fontSize = if (isFullWidth) 20.sp else 15.sp)
            }
            // The "+" button is a separate target, so tapping it calls onActionClick and not the
            // card's onClick.
            if (onActionClick != null) {
                IconButton(onClick = onActionClick, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Add, contentDescription = "Agregar $label", tint = C_MINT_700)
                }
            }
        }
    }
}

/** Days since the oldest unpaid cuota fell due; 0 when none is overdue. */
fun calculateDaysOverdue(cuotas: List<CuotaDto>): Int {
    // Timestamps are cut to their first 10 characters before parsing, so only the date part
    // counts.
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // Today is set to local midnight, so due dates parsed at midnight compare by day alone.
    val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    // Cuotas marked pagado or cancelado are ignored in any letter case. Null or unparseable dates
    // are dropped, as are dates not strictly before today, so a cuota due today is not overdue.
    // When nothing remains, the function returns 0.
    val oldestDue = cuotas
        .filter { !it.estado.equals("pagado", true) && !it.estado.equals("cancelado", true) }
        .mapNotNull { c -> c.fecha?.take(10)?.let { runCatching { format.parse(it)?.time }.getOrNull() } }
        .filter { it < today }
        .minOrNull() ?: return 0
    // The difference is truncated to whole days. For example, an oldest unpaid cuota due three
    // midnights ago gives 3.
    return TimeUnit.MILLISECONDS.toDays(today - oldestDue).toInt()
}

/** Opens a WhatsApp chat with the message; a phone without digits calls onNoPhone instead. */
fun openWhatsAppMessage(context: Context, phone: String?, message: String?, onNoPhone: () -> Unit) {
    // wa.me only accepts digits and a leading '+'
    val digits = phone?.trim().orEmpty().filter { it.isDigit() || it == '+' }
    // A null, blank or digit-free phone reaches this branch, and no activity is started.
    if (digits.isEmpty()) {
        onNoPhone()
        return
    }
    // The message is URL-encoded, and a null message becomes an empty text parameter.
    val uri = Uri.parse("https://wa.me/$digits?text=${Uri.encode(message.orEmpty())}")
    // NEW_TASK lets this start the viewer even when the context is not an Activity.
    context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Balance message sent to the client: pending debt, instalment value and paid count. */
fun buildWhatsappSaldoMessage(detail: PrestamoDetalleData?, symbol: String, code: String): String {
    // With no detail, the result is an empty string rather than a partial message.
    if (detail == null) return ""
    val deuda = CurrencyUtils.formatCurrency(CurrencyUtils.parseFlexibleNumber(detail.deuda) ?: 0.0, symbol, code)
    val cuota = CurrencyUtils.formatCurrency(CurrencyUtils.parseFlexibleNumber(detail.valor_cuota) ?: 0.0, symbol, code)
    val cuotas = detail.cuotas_list.orEmpty()
    // Only cuotas whose estado is "pagado" in any letter case are counted as paid. The total
    // counts every cuota, so 3 paid of 10 reads "Cuotas pagadas: 3 de 10".
    val pagadas = cuotas.count { it.estado.equals("pagado", true) }
    return buildString {
        // Trimming removes the trailing space when the client name is null, giving "Hola,"
        // instead.
        append("Hola ${detail.cliente ?: ""}".trim()).append(",\n")
        append("Prestamo ${detail.codigo_prestamo ?: "#${detail.id}"}\n")
        append("Saldo pendiente: $deuda\n")
        append("Valor cuota: $cuota\n")
        append("Cuotas pagadas: $pagadas de ${cuotas.size}")
    }
}

/** Confirm-payment button label: a small spinner while an action runs. */
@Composable
fun RowScope.LoanDetailLoadingLabel(loading: Boolean) {
    // Declared on RowScope so it can sit directly inside a button's content row.
    if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
    } else {
        Text("Confirmar pago", color = Color.White)
    }
}

/**
 * Delegates to AbonoHistoryCardContent with the same callbacks and currency, composing its Content
 * in this ColumnScope.
 */
@Composable
fun ColumnScope.AbonoHistoryDialogCardContent(
    abono: AbonoDto,
    currencySymbol: String,
    currencyCode: String,
    onEdit: (AbonoDto) -> Unit,
    onDelete: (AbonoDto) -> Unit,
) {
    with(AbonoHistoryCardContent(onEdit, abono, onDelete, currencySymbol, currencyCode)) { Content() }
}

/** Card body of one payment: concept and amount, then date and time. */
fun PaymentHistoryCardContent(
    item: PaymentHistoryItem,
    currencySymbol: String,
    currencyCode: String,
    formattedTime: String,
    formattedDate: String,
): @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Column {
            // The returned lambda composes nothing by itself; the caller runs it as a card's
            // column content.
            Text(item.concepto, color = Color(0xFF0F172A), fontWeight = FontWeight.Bold)
            // Trimming drops the stray space when either the date or the time part is empty.
            Text("$formattedDate $formattedTime".trim(), color = C_SOFT_GRAY, fontSize = 12.sp)
        }
        Text(
            CurrencyUtils.formatCurrency(CurrencyUtils.parseFlexibleNumber(item.monto) ?: 0.0, currencySymbol, currencyCode),
            color = C_MINT_700,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Splits "yyyy-MM-dd HH:mm:ss" into ("dd/MM/yyyy", "HH:mm"); what doesn't parse is shown as it is. */
fun formatDateTimeParts(raw: String?): Pair<String, String> {
    // A null or blank value shows "-" with an empty time.
    if (raw.isNullOrBlank()) return "-" to ""
    // Splitting on either a space or 'T' accepts both "date time" and ISO "dateTtime" forms.
    val parts = raw.trim().split(' ', 'T')
    // Only a date part with exactly three dash-separated pieces is reordered to day/month/year;
    // anything else is returned as it was.
    val date = parts[0].split('-').let { if (it.size == 3) "${it[2]}/${it[1]}/${it[0]}" else parts[0] }
    // Only the first five characters of the time are kept, i.e. HH:mm; with no time part, the time
    // is empty.
    return date to (parts.getOrNull(1)?.take(5) ?: "")
}
