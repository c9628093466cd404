/*
 * Renders one row of the history list. The item at the given index is taken as a HistoryEntry and
 * drawn in a white card with 12dp rounded corners and a thin grey border, and HistoryEntryContent
 * fills the card.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorsario.cobrosnative1.data.model.HistoryEntry

/**
 * Every row built from this instance shares items, listState and the callbacks. listState goes to
 * HistoryEntryContent together with onBeforeNavigate, whose second parameter takes a
 * LazyListState.
 */
class HistoryItemsItem (private val items: List<Any?>,
    private val symbol: String,
    private val code: String,
    private val onBeforeNavigate: (Int, LazyListState) -> Unit,
    private val listState: LazyListState,
    private val onLoanSelected: (Int) -> Unit,
    private val onClientByContextSelected: (String?, String?) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each element of items must be a HistoryEntry, because the as cast throws
        // ClassCastException for any other value, including null.
        val entry = items[index] as HistoryEntry
        // This Surface has no click handler of its own. The navigation callbacks only reach
        // HistoryEntryContent.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(0.5.dp, Color(0xFFE2E8F0))
        ) {
            HistoryEntryContent(
                entry = entry,
                symbol = symbol,
                code = code,
                onBeforeNavigate = onBeforeNavigate,
                listState = listState,
                onLoanSelected = onLoanSelected,
                onClientByContextSelected = onClientByContextSelected
            )
        }
    }
}
