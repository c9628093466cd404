/*
 * Scrolls a lazy list back to a saved item index and pixel offset once the history screen returns.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun restoreListPosition(
    restoreIndex: Int,
    restoreOffset: Int,
    listState: LazyListState,
    historyTab: MutableState<Int>,
) {
    // Failures while restoring the scroll position are ignored.
    runCatching {
        // A saved position of 0 and 0 is skipped, and so is any tab other than 0.
        if ((restoreIndex > 0 || restoreOffset > 0) && historyTab.value == 0) {
            listState.scrollToItem(restoreIndex, restoreOffset)
        }
    }
}
