/*
 * Renders a live cupo preview: text that parses becomes formatted currency with the current symbol
 * and code, otherwise a note about the route is shown.
 */
package com.lorsario.cobrosnative1.ui.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorsario.cobrosnative1.utils.CurrencyUtils

@Composable
internal fun CupoPreviewText(
    cupoText: MutableState<String>,
    currencySymbol: State<String>,
    currencyCode: State<String>
) {
    // Reading each state's value here makes the text recompose as the user types.
    val parsed = CurrencyUtils.parseFlexibleNumber(cupoText.value)
    Text(
        text = if (parsed != null) {
            "Vista previa: ${
                CurrencyUtils.formatCurrency(parsed, currencySymbol.value, currencyCode.value)
            }"
        } else {
            "Al guardar, este cupo se aplica a toda tu ruta actual."
        }
    )
}
