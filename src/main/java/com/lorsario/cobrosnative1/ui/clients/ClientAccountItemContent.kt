/*
 * Draws one loan entry of a lazy list from its index. The index picks a PrestamoResumenDto from
 * items, and a click callback bound to that loan is kept across recompositions. LoanItemCard then
 * gets the loan, the callback and the current currency symbol and code. Replace groups open and
 * close in matching pairs around the callback and the card.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto

class ClientAccountItemContent(
    private val items: List<Any?>,
    private val onLoanClick: (com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto) -> Unit,
    private val currencySymbolDelegate: State<String>,
    private val currencyCodeDelegate: State<String>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(itemsScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // When the caller has not already settled whether itemsScope changed, the composer is
        // asked and the answer is stored in dirty.
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(itemsScope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body is skipped only when the stored bits report no change and the composer is
        // skipping.
        if (dirty and 0x93 != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // Every entry of items must be a PrestamoResumenDto, since any other value makes this
            // cast throw.
            val item = items[index] as com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto
            composer.startReplaceGroup(-1006039980)
            sourceInformation(composer, "C*3417@156419L24,3415@156309L304:ClientsScreen.kt#5n0ica")
            composer.startReplaceGroup(1768665655)
            sourceInformation(composer, "CC(remember):ClientsScreen.kt#9igjgp")
            // Click callback is recreated only when the handler or the loan changes
            val invalid = composer.changed(onLoanClick) or composer.changed(item)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing was stored yet, so the first composition always creates
            // the callback.
            if (invalid || remembered === Composer.Empty) {
                remembered = { onLoanClick(item) }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            // Reading both State values here makes this entry recompose when the currency symbol
            // or code changes.
            LoanItemCard(item, onClick, currencySymbolDelegate.value, currencyCodeDelegate.value, composer, 0x0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
