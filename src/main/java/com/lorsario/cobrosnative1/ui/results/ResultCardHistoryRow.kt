/*
 * Draws one result row: the item's label on the left, and on the right a colored chip with the
 * formatted amount and a list icon that hands the item to onHistoryClick. Everything it shows
 * comes from constructor values, so the class keeps no state of its own. Content must be called
 * from a composable.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.model.ResultItem
import com.lorsario.cobrosnative1.utils.CurrencyUtils

/**
 * Fila principal con etiqueta, chip de monto y botón de historial.
 */
internal class ResultCardHistoryRow(
    private val item: ResultItem,
    private val onHistoryClick: (ResultItem) -> Unit,
    private val accentColor: Color,
    private val symbol: String,
    private val code: String
) {
    @Composable
    fun Content() {
    // The outer Row fills the card width, and its children are vertically centered so the label,
    // chip and icon line up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label only the width left after the chip and icon are measured, so
        // a long label is cut to one line with an ellipsis instead of pushing the amount off
        // screen.
        Text(
            item.label,
            modifier = Modifier.weight(1f),
            color = Color(0xFF334155),
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.05.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Case-insensitive match on the label: "Gastos fijos" or "gasto extra" get
            // C_SOFT_GRAY, while a label such as "Cobro total" gets C_MINT_600.
            Surface(
                color = if (item.label.contains("Gasto", true)) C_SOFT_GRAY else C_MINT_600,
                shape = RoundedCornerShape(8.dp),
                tonalElevation = 0.dp
            ) {
                // The amount text is built by CurrencyUtils.formatCurrency from the item's amount
                // and the symbol and code given to this row.
                Text(
                    CurrencyUtils.formatCurrency(item.amount, symbol, code),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.05.sp
                )
            }
            Spacer(Modifier.width(6.dp))
            // The clip comes before clickable so the press ripple stays circular. The padding
            // after it keeps the tap area at 20dp while the icon is drawn at 12dp. A tap passes
            // this row's item back to onHistoryClick.
            Icon(
                imageVector = Icons.Filled.List,
                contentDescription = "Ver historial",
                tint = accentColor,
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .clickable { onHistoryClick(item) }
                    .padding(4.dp)
            )
        }
    }
    }
}
