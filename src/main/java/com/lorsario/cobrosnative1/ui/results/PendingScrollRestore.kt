/*
 * Scrolls the pending list back to a stored item index and pixel offset.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class PendingScrollRestore(
    private val restoreIndex: Int,
    private val restoreOffset: Int,
    private val listStatePending: LazyListState,
    private val historyTab: MutableState<Int>
) {
    // Restores the saved scroll position of the pending list; failures are ignored.
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            // Scrolls only when a position other than the very top was saved and the second tab is
            // selected; index 0 with offset 0 is skipped, while index 0 with offset 40 scrolls.
            if ((restoreIndex > 0 || restoreOffset > 0) && historyTab.value == 1) {
                listStatePending.scrollToItem(restoreIndex, restoreOffset)
            }
        }
    }
}
