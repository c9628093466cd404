/*
 * Renders a loan-entry form in Jetpack Compose with these fields: amount with a quota check,
 * interest, number of installments, payment frequency, the computed installment value and a
 * free-text detail. AddLoanFormFields takes plain values plus change callbacks and wraps each
 * editable one in a FieldState. It then builds an AddLoanFormContent and calls Content() to draw
 * the form. Each edit goes straight to the caller's callback, so the screen keeps ownership of the
 * state and the form only shows a new value once the caller recomposes with it. Derived numbers
 * such as valorCuota, interesEfectivo and the quota figures arrive ready-made and are only
 * displayed. The only state held here is the frequency dialog's open flag.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.utils.CurrencyUtils

/* Contenido del formulario de AddLoanScreen: valor, interés, cuotas, frecuencia, valor cuota y detalle. */
class AddLoanFormContent(
    private val valor: MutableState<String>,
    private val isQuotaExceeded: Boolean,
    private val fieldColors: TextFieldColors,
    private val availableQuota: Double,
    private val maxQuota: Double,
    private val frecuenciasPermitidas: List<String>,
    private val context: Context,
    private val usarInteresMensualUi: Boolean,
    private val interesMensualUi: Double,
    private val valorCuota: Double,
    private val detalle: MutableState<String>,
    private val currencySymbol: State<String>,
    private val currencyCode: State<String>,
    private val interesEfectivo: Double,
    private val bloquearInteresUi: Boolean,
    private val interes: MutableState<String>,
    private val cuotasFijadas: Int?,
    private val cuotas: MutableState<String>,
    private val frecuencia: MutableState<String>
) {

    /**
     * Draws the whole form top to bottom in one Column and must run inside composition. It reads
     * every MutableState's value while composing, so the text shown is whatever the caller passed
     * on the latest recomposition.
     */
    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            // FILA 1: Valor y Cupo
            Text("Valor",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF0F172A),
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Start
            )
            // Writes the raw typed text back with no parsing or validation. The red error styling
            // comes only from isQuotaExceeded, which the caller computes; this field never
            // compares the amount to the quota itself.
            OutlinedTextField(
                value = valor.value,
                onValueChange = { valor.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.material3.LocalTextStyle.current.copy(
                    color = Color(0xFF0F172A),
                    fontSize = 18.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                ),
                isError = isQuotaExceeded, // MARCAR ROJO SI EXCEDE
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = fieldColors
            )
            // DISPONIBLE label below valor field
            Text(
                text = "Cupo Disponible: ${CurrencyUtils.formatCurrency(availableQuota, currencySymbol.value, currencyCode.value)} / ${CurrencyUtils.formatCurrency(maxQuota, currencySymbol.value, currencyCode.value)}",
                modifier = Modifier.fillMaxWidth().padding(top=8.dp, bottom=4.dp),
                color = if (isQuotaExceeded) Color.Red else Color(0xFF388E3C),
                fontSize = 12.sp
            )
            // ALERTA DE CUPO
            if (isQuotaExceeded) {
                // Extra warning shown only while the quota is exceeded. It repeats availableQuota
                // with the same currency formatting as the label above, so both lines always
                // agree.
                Text("Este cliente superó el cupo. Disponible: ${CurrencyUtils.formatCurrency(availableQuota, currencySymbol.value, currencyCode.value)}",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Red, fontSize = 12.sp)
            }

            Spacer(modifier = Modifier.height(12.dp))

            // FILA 2: Interés y Cuotas
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // COLUMNA INTERÉS (Izquierda)
                Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                    // The label says "Total" in monthly mode because the field below then shows
                    // interesEfectivo rather than the rate the user typed.
                    Text(
                        text = if (usarInteresMensualUi) "Interes Total %" else "Interes %",
                        color = Color(0xFF0F172A),
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                    // In monthly mode the value is formatted with Locale.US and two decimals, so
                    // the separator is always a dot whatever the device locale; for example 12.5
                    // becomes "12.50". Otherwise the raw typed text is shown unchanged.
                    val interesDisplay = if (usarInteresMensualUi) {
                        String.format(java.util.Locale.US, "%.2f", interesEfectivo)
                    } else {
                        interes.value
                    }
                    // The field is disabled when the interest is locked or monthly mode is on. The
                    // onValueChange guard repeats that same condition, so no write reaches interes
                    // while either flag is set, even if an edit event gets through.
                    OutlinedTextField(
                        value = interesDisplay,
                        onValueChange = { if (!bloquearInteresUi && !usarInteresMensualUi) interes.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !bloquearInteresUi && !usarInteresMensualUi,
                        textStyle = androidx.compose.material3.LocalTextStyle.current.copy(
                            color = Color(0xFF0F172A),
                            fontSize = 18.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        ),
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        colors = fieldColors
                    )
                }

                // COLUMNA CUOTAS (Derecha)
                Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                    Text("Cuotas", 
                        color = Color(0xFF0F172A),
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                    
                    // With fixed installments the field is both disabled and readOnly, greyed out
                    // and marked with a lock icon. It still displays cuotas.value, not
                    // cuotasFijadas, so the caller must keep both in step for the number shown to
                    // match the note below.
                    OutlinedTextField(
                        value = cuotas.value,
                        onValueChange = { if (cuotasFijadas == null) cuotas.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = cuotasFijadas == null,
                        readOnly = cuotasFijadas != null,
                        textStyle = androidx.compose.material3.LocalTextStyle.current.copy(
                            color = if (cuotasFijadas != null) Color(0xFF424242) else Color(0xFF0F172A),
                            fontSize = 18.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        ),
                        trailingIcon = if (cuotasFijadas != null) {
                            { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Lock, null) }
                        } else null,
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        colors = fieldColors
                    )
                    // The note prints the fixed count itself, for example "Cuotas fijadas desde la
                    // web: 12", and appears only when that count is non-null.
                    if (cuotasFijadas != null) {
                        Text(
                            text = "Cuotas fijadas desde la web: $cuotasFijadas. No se puede modificar.",
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            color = Color(0xFF616161),
                            fontSize = 12.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            // Frecuencia
            val (showDialog, setShowDialog) = remember { mutableStateOf(false) }
            
            // Maps the stored frequency key to a display label. An unknown or empty key shows
            // "Diario", but frecuencia.value is not changed, so the label and the stored value can
            // differ until the user picks an option.
            val frecuenciaDisplay = when(frecuencia.value) {
                "diario" -> "Diario"
                "semanal" -> "Semanal"
                "quincenal" -> "Quincenal (15 días)"
                "mensual" -> "Mensual"
                else -> "Diario"
            }

            Text("Frecuencia", 
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF0F172A),
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            
            // The field is read-only and opens the dialog on tap. pointerInput is keyed on
            // frecuenciasPermitidas, so the tap handler restarts with the current list whenever
            // that list changes. With zero or one allowed frequency a tap does nothing, so there
            // is no way to switch away from the single option.
            OutlinedTextField(
                value = frecuenciaDisplay,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().pointerInput(frecuenciasPermitidas) { 
                    detectTapGestures {
                        if (frecuenciasPermitidas.size > 1) setShowDialog(true)
                    }
                },
                readOnly = true,
                textStyle = androidx.compose.material3.LocalTextStyle.current.copy(
                    color = Color(0xFF0F172A),
                    fontSize = 16.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                ),
                singleLine = true,
                trailingIcon = { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Search, "Search") },
                shape = RoundedCornerShape(16.dp),
                colors = fieldColors
            )
            // Texto informativo debajo del TextField
            Text(
                text = "Opciones: ${frecuenciasPermitidas.joinToString(", ")}",
                modifier = Modifier.fillMaxWidth().padding(top=4.dp),
                color = Color(0xFF616161),
                fontSize = 12.sp
            )

            // A second way to open the same dialog. It follows the same rule of more than one
            // allowed option, and its label switches to "Frecuencia por defecto" when it is
            // disabled.
            TextButton(
                onClick = { setShowDialog(true) },
                modifier = Modifier.fillMaxWidth(),
                enabled = frecuenciasPermitidas.size > 1
            ) {
                androidx.compose.material3.Text(if (frecuenciasPermitidas.size > 1) "Seleccionar Frecuencia" else "Frecuencia por defecto")
            }

            // The dialog is shown while the remembered flag is true. Dismissing it, pressing
            // "Cerrar" or choosing an option each reset the flag to false.
            if (showDialog) {
                androidx.compose.material3.AlertDialog(
                    onDismissRequest = { setShowDialog(false) },
                    confirmButton = {
                        androidx.compose.material3.TextButton(onClick = { setShowDialog(false) }) { androidx.compose.material3.Text("Cerrar") }
                    },
                    title = { androidx.compose.material3.Text("Frecuencias de Pago") },
                    text = {
                        val options = listOf("diario", "semanal", "quincenal", "mensual")
                        Column {
                            // Lists all four fixed keys, not just the allowed ones, so the dialog
                            // always shows the same rows in the same order. Keys that are not
                            // allowed are still drawn, just greyed out.
                            options.forEach { opt ->
                                val isSelected = frecuencia.value == opt
                                // Allowed is an exact string match against frecuenciasPermitidas.
                                // The caller's list must use the same lowercase keys, or an option
                                // the caller means to allow stays disabled.
                                val isEnabled = frecuenciasPermitidas.contains(opt)
                                
                                // A click writes the key through frecuencia, which forwards it to
                                // onFrecuenciaChange, and closes the dialog in the same handler.
                                // Rows that are not allowed have clicks disabled, so a disallowed
                                // key is never written from here.
                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable(enabled = isEnabled) { frecuencia.value = opt; setShowDialog(false) }
                                        .padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Indicator dot: C_MINT_600 for the currently stored key, gray
                                    // for the rest. Because the match is exact, an unknown stored
                                    // key leaves every dot gray even though the field reads
                                    // "Diario".
                                    Box(modifier = Modifier.size(20.dp).background(if(isSelected) C_MINT_600 else Color.Gray, androidx.compose.foundation.shape.CircleShape))
                                    Spacer(modifier = Modifier.padding(horizontal = 8.dp))

                                    // Capitalizes only the first letter of the key, for example
                                    // "quincenal" becomes "Quincenal". This differs from the field
                                    // label, which reads "Quincenal (15 días)".
                                    Text(
                                        text = opt.replaceFirstChar { it.uppercase() },
                                        color = if (isEnabled) Color(0xFF212529) else Color.LightGray,
                                        fontWeight = if(isSelected) androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Normal
                                    )
                                }
                            }
                        }
                    }
                )
            }
            // In monthly mode, shows the monthly rate under the frequency, formatted the same way
            // as the total in the interest field (Locale.US, two decimals). For example 3.0 prints
            // "Interés mensual: 3.00%".
            if (usarInteresMensualUi) {
                val interesMensualLabel = String.format(java.util.Locale.US, "%.2f", interesMensualUi)
                Text(
                    text = "Interés mensual: ${interesMensualLabel}%",
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = Color(0xFF1B5E20),
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.height(8.dp))


            // FILA 3: Valor Cuota
            Text("Valor Cuota",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF0F172A),
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Start
            )
            // A display-only field, since it is disabled and ignores edits. String.format is
            // called here without a Locale, so the decimal separator follows the device locale:
            // 1234.5 becomes "1234.50" or "1234,50". The interest fields always use a dot.
            OutlinedTextField(
                value = String.format("%.2f", valorCuota),
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                textStyle = androidx.compose.material3.LocalTextStyle.current.copy(
                    color = Color(0xFF0F172A),
                    fontSize = 18.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                ),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = fieldColors
            )

            Spacer(modifier = Modifier.height(12.dp))

            // FILA 4: Detalle
            Text("Agregar Detalle",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF0F172A),
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Start
            )
            // A multi-line detail field with at least three visible lines and no singleLine limit.
            // Text goes straight back through detalle to the caller's callback.
            OutlinedTextField(
                value = detalle.value,
                onValueChange = { detalle.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.material3.LocalTextStyle.current.copy(
                    color = Color(0xFF0F172A),
                    fontSize = 18.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                ),
                minLines = 3,

                shape = RoundedCornerShape(16.dp),
                colors = fieldColors
            )
            Spacer(modifier = Modifier.height(24.dp))

        }
    }
}

/** AddLoanScreen's form: AddLoanFormContent drawn over the screen's values and callbacks. */
@Composable
fun AddLoanFormFields(
    monto: String,
    onMontoChange: (String) -> Unit,
    excedeCupo: Boolean,
    fieldColors: TextFieldColors,
    disponible: Double,
    cupoLimite: Double,
    availableFrequencies: List<String>,
    context: Context,
    usarInteresMensual: Boolean,
    interesMensual: Double,
    valorCuota: Double,
    detalle: String,
    onDetalleChange: (String) -> Unit,
    monedaSimbolo: String,
    monedaCodigo: String,
    interesEfectivo: Double,
    bloquearInteres: Boolean,
    interes: String,
    onInteresChange: (String) -> Unit,
    cuotasFijadas: Int?,
    cuotas: String,
    onCuotasChange: (String) -> Unit,
    frecuencia: String,
    onFrecuenciaChange: (String) -> Unit
) {
    // Builds a new holder on every recomposition and draws it at once. Each editable string
    // becomes a FieldState. The currency strings go through rememberUpdatedState, so their State
    // always holds the latest value. Arguments are positional, so their order must match the
    // constructor: swapping disponible and cupoLimite, both Double, would still compile but swap
    // the two figures in the quota label.
    AddLoanFormContent(
        FieldState(monto, onMontoChange), excedeCupo, fieldColors, disponible, cupoLimite, availableFrequencies,
        context, usarInteresMensual, interesMensual, valorCuota, FieldState(detalle, onDetalleChange),
        rememberUpdatedState(monedaSimbolo), rememberUpdatedState(monedaCodigo), interesEfectivo, bloquearInteres,
        FieldState(interes, onInteresChange), cuotasFijadas, FieldState(cuotas, onCuotasChange),
        FieldState(frecuencia, onFrecuenciaChange)
    ).Content()
}

/** A value that its caller owns: reads give it, writes go to the caller's callback. */
internal class FieldState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * The getter returns the value captured when this FieldState was built. The setter only calls
     * onChange and never updates current, so reading value right after a write still gives the old
     * text until the caller recomposes with a new FieldState. This object holds no snapshot state,
     * so reading it does not by itself trigger recomposition; the caller's own state has to do
     * that.
     */
    override var value: T
        get() = current
        set(v) = onChange(v)
    /**
     * Together with component2, this lets a FieldState be destructured like a Compose
     * MutableState, as val (text, setText) = field, with the setter being the caller's callback
     * itself.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}
