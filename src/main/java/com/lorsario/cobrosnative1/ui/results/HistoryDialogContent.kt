/*
 * Draws the outer card of the history dialog: a Surface with 22dp rounded corners, the glass
 * background colour, a 0.6dp border and a 16dp shadow. Inside it, HistoryDialogBody does all the
 * work. Every constructor value goes to the body unchanged, so this class adds only the frame.
 * historyTab is a MutableState owned by the caller, so a tab change made inside the body is seen
 * by the caller and outlives any rebuild of this class.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorsario.cobrosnative1.data.model.PendingClientSimple
import com.lorsario.cobrosnative1.data.model.ResultItem

/**
 * Holds the dialog's inputs so that invoke can be called with no arguments. This class reads none
 * of them itself, not even restoreIndex or restoreOffset, and passes each one straight to the
 * body.
 */
internal class HistoryDialogContent (private val item: ResultItem,
    private val isCobradoHoy: Boolean,
    private val pendingToday: List<PendingClientSimple>,
    private val restoreIndex: Int,
    private val restoreOffset: Int,
    private val onBeforeNavigate: (Int, LazyListState) -> Unit,
    private val onPendingClientClick: (Int) -> Unit,
    private val onPendingLensClick: (PendingClientSimple) -> Unit,
    private val symbol: String,
    private val code: String,
    private val onLoanSelected: (Int) -> Unit,
    private val onClientByContextSelected: (String?, String?) -> Unit,
    private val historyTab: MutableState<Int>,
    private val accentPending: Color,
    private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
            Surface(
                shape = RoundedCornerShape(22.dp),
                color = C_GLASS_BG,
                border = BorderStroke(0.6.dp, C_GLASS_BORDER),
                tonalElevation = 0.dp,
                shadowElevation = 16.dp
            ) {
                HistoryDialogBody(
                    item = item,
                    isCobradoHoy = isCobradoHoy,
                    pendingToday = pendingToday,
                    restoreIndex = restoreIndex,
                    restoreOffset = restoreOffset,
                    onBeforeNavigate = onBeforeNavigate,
                    onPendingClientClick = onPendingClientClick,
                    onPendingLensClick = onPendingLensClick,
                    symbol = symbol,
                    code = code,
                    onLoanSelected = onLoanSelected,
                    onClientByContextSelected = onClientByContextSelected,
                    historyTab = historyTab,
                    accentPending = accentPending,
                    onDismiss = onDismiss
                )
            }
    }
}
