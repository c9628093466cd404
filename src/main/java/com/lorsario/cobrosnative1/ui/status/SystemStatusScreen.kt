/*
 * Renders a sync status screen. It reads the last sync time and the pending transaction list from
 * SystemStatusViewModel and drops entries whose status is "SYNCED". It then shows a summary card
 * and either an empty-state message or a lazy list of the remaining entries. The refresh button
 * calls syncNow() and is disabled while isSyncing is true, showing a spinner in place of its icon;
 * besides that action the screen only reads view model state and invokes onBack. formatDate turns
 * both the last-sync value and each transaction timestamp into Bogotá-local text. TransactionItem
 * draws one transaction card with optional retry and error blocks.
 */
package com.lorsario.cobrosnative1.ui.status

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity

// ─────────────────────────────────────────────────────────────────────────────
// Paleta de colores de la pantalla
// ─────────────────────────────────────────────────────────────────────────────
internal val C_MINT_600  = Color(0xFF10B981)
/**
 * Colors marked internal are visible to other files in this module; the private ones are only used
 * here.
 */
internal val C_MINT_700  = Color(0xFF059669)
private val C_MINT_500  = Color(0xFF34D399)
private val C_SOFT_BG   = Color(0xFFF8FAFC)
private val C_GLASS_BG  = Color.White.copy(alpha = 0.92f)
private val C_GLASS_BORDER = Color(0xFFE2E8F0).copy(alpha = 0.85f)
private val C_BORDER_IN = Color(0xFFCBD5E1)
internal val C_DARK_TEXT = Color(0xFF0B1220)
private val C_RED_500   = Color(0xFFEF4444)
internal val C_RED_700   = Color(0xFFB91C1C)
internal val C_AMBER_500 = Color(0xFFF59E0B)

// Gradiente del header
private val HEADER_BRUSH = Brush.verticalGradient(listOf(C_MINT_600, C_MINT_500))

// Acepta marcas de tiempo en segundos o en milisegundos
private fun formatDate(timestamp: Long): String {
    // A zero timestamp is treated as never synced and yields "Nunca" instead of a formatted epoch
    // date.
    if (timestamp == 0L) return "Nunca"
    // Values below 10^12 are taken as seconds, so 1_700_000_000 becomes 1_700_000_000_000 ms. A
    // millisecond value such as 1_700_000_000_000 is not below 10^12 and passes through unchanged.
    val millis = if (timestamp < 1000000000000L) timestamp * 1000 else timestamp
    // A new formatter is built on every call, so no mutable SimpleDateFormat is shared between
    // calls; the pattern uses 24-hour time with seconds and the es-CO locale.
    val dateFormat = java.text.SimpleDateFormat(
        "dd/MM/yyyy HH:mm:ss", java.util.Locale("es", "CO")
    )
    // A fixed zone makes the output independent of the device's time zone.
    dateFormat.timeZone = java.util.TimeZone.getTimeZone("America/Bogota")
    return dateFormat.format(java.util.Date(millis))
}

/**
 * Stateless apart from the view model: every value shown comes from it, and the only outgoing
 * actions are onBack and syncNow().
 */
@Composable
fun SystemStatusScreen(
    viewModel: SystemStatusViewModel,
    onBack: () -> Unit
) {
    // Both are collected with collectAsState(), so a new emission from the view model recomposes
    // the screen.
    val lastSync             by viewModel.lastSync.collectAsState()
    val pendingTransactions  by viewModel.pendingTransactions.collectAsState()
    // Keyed on the list, so the filter reruns only when a new list arrives. The badge, count,
    // empty check and list all use activePending, so "SYNCED" rows never appear or count; for
    // example, three rows with one SYNCED show "Transacciones Pendientes: 2".
    val activePending        = remember(pendingTransactions) {
        pendingTransactions.filter { it.status != "SYNCED" }
    }
    // These two are read by property delegation directly rather than through collectAsState().
    val isSyncing   by viewModel.isSyncing
    val syncMessage by viewModel.syncMessage

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(C_SOFT_BG)
    ) {

        // ── HEADER ──────────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(HEADER_BRUSH, RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
                .shadow(
                    elevation    = 6.dp,
                    shape        = RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp),
                    clip         = false
                )
        ) {
            // Only the title has weight(1f), so the back and refresh buttons keep their size at
            // the ends and the title is centered in the space between them.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 6.dp, top = 40.dp, end = 12.dp, bottom = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Volver",
                        modifier = Modifier.size(24.dp),
                        tint = C_DARK_TEXT
                    )
                }
                Text(
                    text  = "Estado del Sistema",
                    color = C_DARK_TEXT,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.2).sp,
                    textAlign = TextAlign.Center,
                    modifier  = Modifier
                        .weight(1f)
                )
                // Disabling while isSyncing is true stops further taps from calling syncNow()
                // again until the view model clears the flag.
                IconButton(
                    onClick  = { viewModel.syncNow() },
                    enabled  = !isSyncing
                ) {
                    if (isSyncing) {
                        CircularProgressIndicator(
                            modifier    = Modifier.size(20.dp),
                            color       = Color.White,
                            strokeWidth = 2.2.dp
                        )
                    } else {
                        Icon(
                            imageVector        = Icons.Filled.Refresh,
                            contentDescription = "Sincronizar ahora",
                            modifier           = Modifier.size(22.dp),
                            tint               = C_DARK_TEXT
                        )
                    }
                }
            }
        }

        // ── CONTENIDO ───────────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {

            // ── Card glass: info de sync ────────────────────────────────────
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape    = RoundedCornerShape(22.dp),
                color    = C_GLASS_BG,
                border   = BorderStroke(0.6.dp, C_GLASS_BORDER),
                shadowElevation = 10.dp
            ) {
                // The badge tint is mint when activePending is empty and red otherwise, matching
                // the same list passed to PendingStatusDot.
                Column(
                    modifier            = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // badge de estado
                    Surface(
                        shape = CircleShape,
                        color = (if (activePending.isEmpty()) C_MINT_600 else C_RED_500)
                            .copy(alpha = 0.12f)
                    ) {
                        PendingStatusDot(activePending = activePending)
                    }

                    // Shows "Nunca" when lastSync is 0, otherwise the Bogotá-local date and time.
                    Text(
                        text  = "Última Sincronización: ${formatDate(lastSync)}",
                        color = C_DARK_TEXT,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.02.sp
                    )

                    // Counts only non-SYNCED entries, not the full list from the view model.
                    Text(
                        text  = "Transacciones Pendientes: ${activePending.size}",
                        color = Color(0xFF475569),
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.05.sp
                    )

                    // The message box appears only when syncMessage is non-null. Error styling
                    // depends on a case-sensitive "Error" prefix, so any other text, including a
                    // lowercase "error", gets the mint style.
                    syncMessage?.let { msg ->
                        val isError    = msg.startsWith("Error")
                        val badgeBg    = if (isError) C_RED_500 else C_MINT_600
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = badgeBg.copy(alpha = 0.11f)
                        ) {
                            SyncMessageLabel(msg, isError)
                        }
                    }
                }
            }

            // Separates the summary card from the history section.
            Spacer(Modifier.height(18.dp))

            // ── Etiqueta sección ─────────────────────────────────────────────
            Surface(
                shape = CircleShape,
                color = C_MINT_600.copy(alpha = 0.12f)
            ) {
                Text(
                    text  = "HISTORIAL DE OPERACIONES",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = C_MINT_700,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.4.sp
                )
            }
            Spacer(Modifier.height(10.dp))

            if (activePending.isEmpty()) {
                // weight(1f) makes the Box take the height left below the card and label, so the
                // empty-state content is centered in that area.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Anillo decorativo
                        Surface(
                            shape = CircleShape,
                            color = C_MINT_600.copy(alpha = 0.14f),
                            shadowElevation = 4.dp
                        ) {
                            Text(
                                "✓",
                                modifier = Modifier.padding(16.dp),
                                color = C_MINT_700,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Text(
                            "Todo al día",
                            color = C_DARK_TEXT,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = (-0.1).sp
                        )
                    }
                }
            } else {
                // weight(1f) gives the list exactly the remaining height of the content column, so
                // it scrolls within that space below the card.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Receives the filtered list, so SYNCED entries are never passed on.
                    pendingItems(activePending)
                }
            }
        }

    }
}

/**
 * Builds one card for a transaction: an amber "$" marker, the type and formatted timestamp, then
 * the retry block and the error block. Each block shows independently, the retry block first.
 */
@Composable
fun TransactionItem(
    tx: PendingTransactionEntity
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = C_GLASS_BG,
        border = BorderStroke(0.55.dp, C_GLASS_BORDER),
        shadowElevation = 4.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = CircleShape,
                    color = C_AMBER_500.copy(alpha = 0.14f)
                ) {
                    Box(
                        modifier = Modifier.padding(8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("$", color = C_AMBER_500, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) lets the text column take all row width left after the marker and
                // spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = tx.type,
                        color = C_DARK_TEXT,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = (-0.05).sp
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // Goes through formatDate, so seconds and milliseconds are both accepted and a
                    // zero timestamp shows "Nunca".
                    Text(
                        text = formatDate(tx.timestamp),
                        color = Color(0xFF64748B),
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.05.sp
                    )
                }
            }
            // Read once into a local that the emptiness check below uses.
            val errorText = tx.error_message
            // Shown only for a positive retry_count; zero hides the block.
            if (tx.retry_count > 0) {
                Spacer(modifier = Modifier.height(2.dp))
                Surface(shape = RoundedCornerShape(8.dp), color = C_AMBER_500.copy(alpha = 0.10f)) {
                    RetryCountLabel(tx)
                }
            }
            // Both null and an empty string hide the block; a whitespace-only message still shows
            // it.
            if (!errorText.isNullOrEmpty()) {
                Spacer(modifier = Modifier.height(2.dp))
                Surface(shape = RoundedCornerShape(8.dp), color = C_RED_500.copy(alpha = 0.10f)) {
                    // The label receives the whole entity rather than errorText.
                    ErrorMessageLabel(tx)
                }
            }
        }
    }
}
