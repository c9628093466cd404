/*
 * Renders one card for the results screen: a small header dot, a gradient box with the current
 * cash, the estimate row, the injections section, and a liquidation block with a withdrawal field
 * and button. Every value and flag comes from the caller. The card's only writes are into
 * retiroText, showInyeccionDialog and showInyeccionesList, which are shared MutableState objects
 * owned by the caller. Typed withdrawal text goes into retiroText, and the caller is expected to
 * parse it and pass the result back as retiroParsed on the next recomposition. The liquidate
 * button sends that parsed amount to onLiquidate.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.remote.InyeccionDto
import com.lorsario.cobrosnative1.utils.CurrencyUtils

/**
 * Caja actual, total estimado, total de inyecciones y liquidación en la misma card.
 */
@Composable
internal fun boxAndTotalsCard(
    cajaActual: Double,
    symbol: String,
    code: String,
    estimado: Double,
    inyecciones: List<InyeccionDto>,
    inyeccionMessage: String?,
    inyeccionError: String?,
    inyeccionTotal: Double,
    inyeccionLoading: Boolean,
    onClearInyeccionMessages: () -> Unit,
    showInyeccionDialog: MutableState<Boolean>,
    showInyeccionesList: MutableState<Boolean>,
    onDeleteInyeccion: (Int) -> Unit,
    ultimaLiquidada: String?,
    cobradoDesdeLiquidacion: Double,
    liquidationStatusMessage: String?,
    canLiquidate: Boolean,
    paidUntil: String?,
    trialEndsAt: String?,
    liquidationLoading: Boolean,
    retiroParsed: Double,
    onLiquidate: (Double) -> Unit,
    liquidationMessage: String?,
    liquidationError: String?,
    retiroText: MutableState<String>,
) {
    // The outer column stacks the header row above the padded content column, which spaces its
    // children 10dp apart.
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The empty Box gets its size only from its 6dp padding, so this draws a small tinted
            // circle with no content.
            Surface(shape = androidx.compose.foundation.shape.CircleShape, color = Color(0xFF2563EB).copy(alpha = 0.12f)) { Box(Modifier.padding(6.dp)) {} }
        }
        Column(
            modifier = Modifier
                .padding(start = 14.dp, end = 14.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Clip comes before background in the chain, so the mint gradient is cut to the 18dp
            // rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.verticalGradient(listOf(C_MINT_600, C_MINT_500)))
                    .shadow(2.dp, RoundedCornerShape(18.dp))
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text("Caja Actual", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.15.sp)
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            "Disponible en este momento",
                            color = Color.White.copy(alpha = 0.82f),
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    // Every amount in this card is formatted with the same symbol and code pair,
                    // so all figures share one currency presentation.
                    Text(
                        CurrencyUtils.formatCurrency(cajaActual, symbol, code),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = (-0.3).sp
                    )
                }
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = C_SOFT_BG,
                border = androidx.compose.foundation.BorderStroke(0.5.dp, Color(0xFFE2E8F0).copy(alpha = 0.9f))
            ) {
                // The estimate gets the same bordered soft-background surface as the injections
                // section below, so the two rows look alike.
                estimadoRow(estimado, symbol, code)
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = C_SOFT_BG,
                border = androidx.compose.foundation.BorderStroke(0.5.dp, Color(0xFFE2E8F0).copy(alpha = 0.9f))
            ) {
                // The call builds a value from the injection arguments, and the trailing
                // parentheses invoke it at once. Its content is therefore emitted inside this
                // Surface, and it receives the shared dialog and list visibility states.
                InyeccionesSectionContent(
                    inyecciones = inyecciones,
                    inyeccionMessage = inyeccionMessage,
                    inyeccionError = inyeccionError,
                    inyeccionTotal = inyeccionTotal,
                    symbol = symbol,
                    code = code,
                    inyeccionLoading = inyeccionLoading,
                    onClearInyeccionMessages = onClearInyeccionMessages,
                    showInyeccionDialog = showInyeccionDialog,
                    showInyeccionesList = showInyeccionesList,
                    onDeleteInyeccion = onDeleteInyeccion,
                )()
            }
            Spacer(Modifier.height(2.dp))
            // Última liquidación, cobrado, avisos, retiro y botón de liquidar alineados a la izquierda
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The elvis operator only covers null, so a null date shows "N/A" while an empty
                // string prints an empty date.
                Text(
                    text = "Última liquidación: ${ultimaLiquidada ?: "N/A"}",
                    color = C_SOFT_GRAY,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.05.sp
                )
                // The collected amount uses the same currency formatting as the cash box above.
                Text(
                    text = "Cobrado desde liquidación: ${CurrencyUtils.formatCurrency(cobradoDesdeLiquidacion, symbol, code)}",
                    color = C_MINT_700,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.05.sp
                )
                // The status line is hidden when it is null or blank. It is mint when liquidation
                // is allowed and amber when it is not, so the same text slot serves both as a
                // confirmation and as a warning.
                if (!liquidationStatusMessage.isNullOrBlank()) {
                    Text(
                        text = liquidationStatusMessage,
                        color = if (canLiquidate) C_MINT_700 else Color(0xFFB45309),
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // The paid-until date takes priority. The trial end date appears only when
                // paidUntil is null or blank, and nothing appears when both are blank.
                if (!paidUntil.isNullOrBlank()) {
                    Text(
                        text = "Plan pagado hasta: $paidUntil",
                        color = C_SOFT_GRAY,
                        fontSize = 12.sp
                    )
                } else if (!trialEndsAt.isNullOrBlank()) {
                    Text(
                        text = "Prueba gratis hasta: $trialEndsAt",
                        color = C_SOFT_GRAY,
                        fontSize = 12.sp
                    )
                }
                Spacer(Modifier.height(4.dp))
                // onValueChange stores the raw text without filtering, and the number keyboard is
                // only an input hint, so retiroText can hold any characters. The field uses the
                // same enabled condition as the button, so it locks while a liquidation is running
                // or not allowed.
                OutlinedTextField(
                    value = retiroText.value,
                    onValueChange = { retiroText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canLiquidate && !liquidationLoading,
                    label = {
                        Text("Monto a retirar")
                    },
                    prefix = {
                        Text(symbol)
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // The preview appears only for a positive parsed amount. For example, cash 1000
                // and withdrawal 250 shows 750. The amount is not checked against the cash, so
                // 1000 minus 1200 shows a formatted -200.
                if (retiroParsed > 0) {
                    Text(
                        text = "Caja tras retiro: ${CurrencyUtils.formatCurrency(cajaActual - retiroParsed, symbol, code)}",
                        color = C_MINT_700,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.05.sp
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The click passes retiroParsed unchanged, so a zero withdrawal is still sent when
                // the button is enabled. The container color depends only on canLiquidate: teal
                // when allowed and slate gray otherwise.
                Button(
                    onClick = { onLiquidate(retiroParsed) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canLiquidate && !liquidationLoading,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (canLiquidate) Color(0xFF0F766E) else Color(0xFF94A3B8)
                    )
                ) {
                    // The value built from liquidationLoading is invoked inside the button's
                    // content, which lets the label reflect the loading flag.
                    with(LiquidateButtonContent(liquidationLoading)) { invoke() }
                }
                // The success message and the error below are checked independently, so both can
                // appear together when the caller supplies both.
                if (!liquidationMessage.isNullOrBlank()) {
                    Text(
                        text = liquidationMessage,
                        color = C_MINT_700,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // Errors use red text and, like the success message, stay hidden while null or
                // blank.
                if (!liquidationError.isNullOrBlank()) {
                    Text(
                        text = liquidationError,
                        color = Color(0xFFB91C1C),
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
