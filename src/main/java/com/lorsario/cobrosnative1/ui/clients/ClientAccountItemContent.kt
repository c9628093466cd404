/*
 * Draws one loan entry of a lazy list from its index. The index picks a PrestamoResumenDto from
 * items, and a click callback bound to that loan is kept across recompositions. LoanItemCard then
 * gets the loan, the callback and the current currency symbol and code.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto

class ClientAccountItemContent(
    private val items: List<Any?>,
    private val onLoanClick: (com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto) -> Unit,
    private val currencySymbol: State<String>,
    private val currencyCode: State<String>,
) {
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        // Every entry of items must be a PrestamoResumenDto, since any other value makes this
        // cast throw.
        val item = items[index] as com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto
        // Click callback is recreated only when the handler or the loan changes
        val onClick = remember(onLoanClick, item) { { onLoanClick(item) } }
        // Reading both State values here makes this entry recompose when the currency symbol
        // or code changes.
        LoanItemCard(item, onClick, currencySymbol.value, currencyCode.value)
    }
}
