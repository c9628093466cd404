/*
 * Renders a padded row of two tab entries bound to one shared integer state, where 0 selects the
 * first tab and 1 the second. Each entry gets the current selection and a click lambda that writes
 * its own index back into that state, so the next recomposition shows the switch.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorsario.cobrosnative1.data.model.PendingClientSimple

class HistoryTabsContent(
    private val pendingToday: List<PendingClientSimple>,
    private val historyTab: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Only the second entry gets a badge count, taken from the size of the pending list;
            // an empty list passes 0, not null.
            historyTabs(
                index = 0,
                selected = historyTab.value,
                label = "Cobrados",
                badgeCount = null,
                onClick = remember { { historyTab.value = 0 } }
            )
            historyTabs(
                index = 1,
                selected = historyTab.value,
                label = "No Pagados",
                badgeCount = pendingToday.size,
                onClick = remember { { historyTab.value = 1 } }
            )
        }
    }
}
