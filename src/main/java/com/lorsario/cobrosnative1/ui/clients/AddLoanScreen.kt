/*
 * Compose screen that records a new loan for one client: it merges the client's config_cobro with
 * cobro-wide defaults from the view model to decide interest rules, instalment locks and allowed
 * frequencies. Form text lives in saveable state here, while effective interest, instalment value
 * and available credit are recomputed on every recomposition from that text. Launched effects sync
 * and load the client's accounts, move the frequency into the allowed set, and pin the instalment
 * count and interest when the configuration locks them. Submission goes through viewModel.addLoan,
 * and the helper composables below only render pieces of this state.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.app.DatePickerDialog
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.utils.CurrencyUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddLoanScreen(
    viewModel: ClientsViewModel,
    clienteId: Int,
    cobroId: Int,
    onBack: () -> Unit
) {
    // Context serves both the toasts and the DatePickerDialog built further down.
    val context = LocalContext.current
    val loading by viewModel.addLoanLoading.collectAsState()
    val accountsData by viewModel.accountsByClient.collectAsState()
    // Stays null until loadClientAccounts fills the map for this client; until then every
    // clientConfig lookup below falls back to the global values.
    val currentAccount = accountsData[clienteId]

    val monedaSimbolo by viewModel.currencySymbol.collectAsState()
    val monedaCodigo by viewModel.currencyCode.collectAsState()

    // Global fallbacks
    val globalInteres by viewModel.cobroInteres.collectAsState()
    val globalBloquearInteres by viewModel.cobroBloquearInteres.collectAsState()
    val globalUsarInteresMensual by viewModel.cobroUsarInteresMensual.collectAsState()
    val globalInteresMensual by viewModel.cobroInteresMensual.collectAsState()
    val globalFrecuenciasPermitidas by viewModel.cobroFrecuenciasPermitidas.collectAsState()
    val globalCuotas by viewModel.cobroCuotas.collectAsState()
    val globalBloquearCuotas by viewModel.cobroBloquearCuotas.collectAsState()
    val globalCuotasSemanal by viewModel.cobroCuotasSemanal.collectAsState()
    
    // Override by client's specific config
    val clientConfig = currentAccount?.config_cobro
    
    // Flags are integers where only 1 means true; a client value of 0 still wins over the global
    // one because the elvis operator only replaces null.
    val bloquearInteres = (clientConfig?.bloquear_interes ?: globalBloquearInteres) == 1
    val usarInteresMensual = (clientConfig?.usar_interes_mensual ?: globalUsarInteresMensual) == 1
    val interesMensual = clientConfig?.interes_mensual ?: globalInteresMensual

    val cuotasPermitidasDiarias = clientConfig?.cuotas ?: globalCuotas
    val bloquearCuotas = (clientConfig?.bloquear_cuotas ?: globalBloquearCuotas) == 1
    val cuotasPermitidasSemanales = clientConfig?.cuotas_semanal ?: globalCuotasSemanal

    // The daily-side lock needs both bloquearCuotas and a positive count, but the weekly lock
    // applies whenever cuotas_semanal is above 0, whatever bloquearCuotas says; for example
    // bloquear_cuotas 0 with cuotas_semanal 12 locks only weekly.
    val cuotasLockedDiario = if (bloquearCuotas && cuotasPermitidasDiarias > 0) cuotasPermitidasDiarias else null
    val cuotasLockedSemanal = if (cuotasPermitidasSemanales > 0) cuotasPermitidasSemanales else null
    // Mixed means both sides are locked; the frequency list is then left unfiltered and each
    // frequency picks its own count through cuotasFijadas.
    val cuotasMixtas = cuotasLockedDiario != null && cuotasLockedSemanal != null

    val frecuenciasPermitidas = clientConfig?.frecuencias_permitidas ?: globalFrecuenciasPermitidas
    // Lowercases and trims, keeps only the four known names, removes duplicates and falls back to
    // diario; then a daily-only lock drops semanal and a weekly-only lock keeps only semanal, so
    // [" Semanal", "diario", "x"] becomes ["semanal", "diario"], or just ["semanal"] under a
    // weekly-only lock.
    val availableFrequencies = run {
        val cleaned = frecuenciasPermitidas.mapNotNull {
            it?.lowercase()?.trim()?.takeIf { s -> s in listOf("diario", "quincenal", "semanal", "mensual") }
        }.distinct().ifEmpty { listOf("diario") }
        if (cuotasMixtas) {
            cleaned
        } else {
            when {
                cuotasLockedDiario != null && cuotasLockedSemanal == null -> {
                    cleaned.filter { it != "semanal" }.ifEmpty { listOf("diario") }
                }
                cuotasLockedDiario == null && cuotasLockedSemanal != null -> {
                    cleaned.filter { it == "semanal" }.ifEmpty { listOf("semanal") }
                }
                else -> {
                    cleaned
                }
            }
        }
    }

    // rememberSaveable keeps the typed values across configuration changes; the defaults 20.0 and
    // 24 hold only until the effects below overwrite them.
    var monto by rememberSaveable { mutableStateOf("") }
    var interes by rememberSaveable { mutableStateOf("20.0") }
    var cuotas by rememberSaveable { mutableStateOf("24") }
    var frecuencia by rememberSaveable { mutableStateOf("diario") }
    var detalle by rememberSaveable { mutableStateOf("") }
    val hoy = Calendar.getInstance()
    val bloquearFechasVentas by viewModel.bloquearFechasVentas.collectAsState()
    // Plain remember, so the hoy taken on each recomposition is used only on first composition,
    // and the chosen date is not saved the way the text fields are.
    var selectedDateCal by remember { mutableStateOf(hoy) }

    // When dates are locked, the date is pinned to now.
    LaunchedEffect(bloquearFechasVentas) {
        // Runs on first composition and whenever the flag changes, so turning the lock on snaps
        // the date to the current moment.
        if (bloquearFechasVentas) selectedDateCal = Calendar.getInstance()
    }

    // Keyed on the list contents; when a lock removes the current choice the first allowed entry
    // is taken, e.g. diario becomes semanal under a weekly-only lock.
    LaunchedEffect(availableFrequencies) {
        if (frecuencia !in availableFrequencies) {
            frecuencia = availableFrequencies.first()
        }
    }

    // Semanal reads the weekly lock and every other frequency reads the daily one, matching the
    // wording of CuotasDisponiblesChip.
    val cuotasFijadas = when (frecuencia) {
        "semanal" -> cuotasLockedSemanal
        else -> cuotasLockedDiario
    }

    // Rewrites the cuotas text each time the frequency or the locked count changes, so switching
    // from diario to semanal swaps in the weekly count.
    LaunchedEffect(frecuencia, cuotasFijadas) {
        if (cuotasFijadas != null) {
            cuotas = cuotasFijadas.toString()
        }
    }

    // Runs once per clienteId; sync is called before loadClientAccounts, in that order.
    LaunchedEffect(clienteId) {
        viewModel.sync()
        viewModel.loadClientAccounts(clienteId)
    }

    // Text that does not parse counts as 0, so an empty amount keeps the save button disabled and
    // the summary at zero.
    val montoNum = monto.toDoubleOrNull() ?: 0.0
    val interesNum = interes.toDoubleOrNull() ?: 0.0
    val cuotasNum = cuotas.toIntOrNull() ?: 0

    // Days per period; toInt turns the doubles into 30, 15, 7 or 1.
    val factorFrecuenciaDiario = when (frecuencia) {
        "mensual" -> 30.0
        "quincenal" -> 15.0
        "semanal" -> 7.0
        else -> 1.0
    }.toInt()

    // In monthly mode interest scales with period length and instalment count: semanal, 5 percent
    // monthly, 8 instalments gives 7/30 × 5 × 8 ≈ 9.33 percent; diario with 24 instalments at 20
    // gives 16. The Int factor is divided by 30.0, so the division is in floating point.
    val interesEfectivo = if (usarInteresMensual) {
        (factorFrecuenciaDiario / 30.0) * interesMensual * cuotasNum
    } else {
        interesNum
    }

    // Flat interest spread evenly: 100000 at 20 percent over 24 instalments is 120000 / 24 = 5000.
    // A count of 0 or less yields 0 instead of dividing by zero.
    val valorCuota = if (cuotasNum <= 0) 0.0 else ((1 + (interesEfectivo / 100.0)) * montoNum) / cuotasNum

    LaunchedEffect(clientConfig, bloquearInteres, usarInteresMensual, globalInteres) {
        if (bloquearInteres && !usarInteresMensual) {
            interes = String.format(Locale.US, "%.1f", clientConfig?.interes ?: globalInteres)
        }
    }

    // Calculate Quota information
    val activos = currentAccount?.activos ?: emptyList()
    // Each saldo has commas stripped, then every character other than digits, dot or minus:
    // "$1,250.50" gives 1250.50, and anything unparseable adds 0.
    val totalActivosDeuda = run {
        activos.sumOf { it.saldo?.replace(",", "")?.replace(Regex("[^0-9.-]"), "")?.toDoubleOrNull() ?: 0.0 }
    }
    // A missing cupo_limite counts as 0, so disponible is 0 or negative and any positive amount
    // exceeds it; with cupo 500000 and debt 320000, disponible is 180000 and an amount of 200000
    // exceeds it.
    val cupoLimite = currentAccount?.cupo_limite ?: 0.0
    val disponible = cupoLimite - totalActivosDeuda
    val excedeCupo = montoNum > disponible

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color(0xFF0F172A),
        unfocusedTextColor = Color(0xFF0F172A),
        disabledTextColor = C_SLATE,
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White,
        disabledContainerColor = Color(0xFFF3F4F6),
        cursorColor = Color(0xFF0F172A),
        focusedBorderColor = C_BORDER_IN,
        unfocusedBorderColor = Color(0xFFD7DEE7),
        disabledBorderColor = Color(0xFFE2E8F0)
    )

    // Rebuilt when the lock flag changes and checked again on selection, so a date picked while
    // locked is replaced by now. Calendar.set keeps the current time of day, and the month arrives
    // zero-based, as Calendar expects.
    val dateSetListener = remember(bloquearFechasVentas) {
        DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            if (bloquearFechasVentas) {
                selectedDateCal = Calendar.getInstance()
            } else {
                val calendar = Calendar.getInstance()
                calendar.set(year, month, dayOfMonth)
                selectedDateCal = calendar
            }
        }
    }

    // Built anew on every recomposition, seeded with the selected date; FechaSelector decides
    // whether it is shown.
    val datePickerDialog = DatePickerDialog(
        context,
        dateSetListener,
        selectedDateCal.get(Calendar.YEAR),
        selectedDateCal.get(Calendar.MONTH),
        selectedDateCal.get(Calendar.DAY_OF_MONTH)
    )
    
    val textoFrecuencia = when (frecuencia) {
        "quincenal" -> "Quincenal"
        "semanal" -> "Semanal"
        "mensual" -> "Mensual"
        else -> "Diario"
    }

    // Every value the lambda reads is a remember key, so the click handler never submits stale
    // amounts, dates or frequencies.
    val onSubmitClick = remember(excedeCupo, context, viewModel, clienteId, cobroId, montoNum, interesEfectivo, cuotasNum, frecuencia, detalle, selectedDateCal, onBack) {
        {
            if (excedeCupo) {
                Toast.makeText(context, "El valor excede el cupo disponible", Toast.LENGTH_SHORT).show()
            } else {
                // The date is sent as yyyy-MM-dd. The success callback receives an id, and 0 gets
                // a toast saying the account will sync once there is internet; both paths then
                // call onBack, while the error callback only shows the message and stays on the
                // screen.
                viewModel.addLoan(
                    clienteId,
                    cobroId,
                    montoNum,
                    interesEfectivo,
                    cuotasNum,
                    frecuencia,
                    detalle,
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selectedDateCal.time),
                    { id ->
                        if (id == 0) {
                            Toast.makeText(context, "Cuenta guardada, se sincronizará cuando haya internet", Toast.LENGTH_LONG).show()
                        }
                        onBack()
                    },
                    { errorMsg -> Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show() }
                )
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AddLoanTitle() },
                navigationIcon = {
                    AddLoanNavigationIcon(onBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = C_SOFT_BG, titleContentColor = Color(0xFF0F172A), navigationIconContentColor = Color(0xFF0F172A))
            )
        },
        containerColor = C_SOFT_BG
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(C_SOFT_BG)
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp, top = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Quota warning
            if (cuotasFijadas != null) {
                // Shown only when the selected frequency has a locked count, yet the chip lists
                // both locks.
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFFFFFBEB),
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFF59E0B))
                ) { CuotasDisponiblesChip(cuotasLockedDiario, cuotasLockedSemanal) }
            }

            // Dates
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                border = androidx.compose.foundation.BorderStroke(0.8.dp, Color(0xFFE2E8F0))
            ) {
                // The dialog and date come from this screen; FechaSelector only reads them.
                FechaSelector(bloquearFechasVentas, datePickerDialog, selectedDateCal)
            }

            // Summary
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFF0F172A)
            ) {
                // The summary receives values already derived above; only the total with interest
                // is computed inside ResumenCuota.
                ResumenCuota(
                    cuotasNum,
                    interesEfectivo,
                    montoNum,
                    monedaSimbolo,
                    monedaCodigo,
                    valorCuota,
                    textoFrecuencia
                )
            }

            // Form Fields
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                border = androidx.compose.foundation.BorderStroke(0.8.dp, Color(0xFFE2E8F0))
            ) {
                // Fields get the current text plus setter lambdas, so all form state stays owned
                // by this screen and the calculations above see every edit.
                AddLoanFormFields(
                    monto = monto,
                    onMontoChange = { monto = it },
                    excedeCupo = excedeCupo,
                    fieldColors = fieldColors,
                    disponible = disponible,
                    cupoLimite = cupoLimite,
                    availableFrequencies = availableFrequencies,
                    context = context,
                    usarInteresMensual = usarInteresMensual,
                    interesMensual = interesMensual,
                    valorCuota = valorCuota,
                    detalle = detalle,
                    onDetalleChange = { detalle = it },
                    monedaSimbolo = monedaSimbolo,
                    monedaCodigo = monedaCodigo,
                    interesEfectivo = interesEfectivo,
                    bloquearInteres = bloquearInteres,
                    interes = interes,
                    onInteresChange = { interes = it },
                    cuotasFijadas = cuotasFijadas,
                    cuotas = cuotas,
                    onCuotasChange = { cuotas = it },
                    frecuencia = frecuencia,
                    onFrecuenciaChange = { frecuencia = it }
                )
            }

            // Save Button
            val isSaveEnabled = montoNum > 0 && !excedeCupo
            
            // Enabled depends only on a positive amount; when the amount exceeds the available
            // credit the button still responds, colored like disabled, and onSubmitClick shows the
            // over-limit toast instead of saving.
            Button(
                onClick = onSubmitClick,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = montoNum > 0,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isSaveEnabled) Color(0xFF0F172A) else C_BORDER_IN
                )
            ) {
                // The label swaps to a spinner while addLoanLoading is true.
                AddLoanButtonLabel(loading)
            }

            Spacer(Modifier.height(16.dp))
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                CancelLabel()
            }
        }
    }
}

/**
 * Square white card with the icon letter above the value, the label underneath, and the whole card
 * clickable.
 */
@Composable
fun DateBox(
    value: String,
    icon: String,
    label: String,
    onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Card(
            modifier = Modifier
                .size(94.dp)
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = androidx.compose.foundation.BorderStroke(0.8.dp, Color(0xFFE2E8F0))
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(icon, color = Color(0xFF0F172A), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(value, color = Color(0xFF0F172A), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = C_SLATE, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun AddLoanTitle() {
    Text("Nuevo Prestamo", fontWeight = FontWeight.Bold)
}

@Composable
fun AddLoanNavigationIcon(onBack: () -> Unit) {
    // BackButton(onBack) yields a function that is invoked right here to emit the icon.
    BackButton(onBack)()
}

/** Amber notice: the instalment counts that the web fixed for this client or cobro. */
@Composable
fun CuotasDisponiblesChip(cDiario: Int?, cSemanal: Int?) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text("Cuotas fijadas desde la web", color = Color(0xFF92400E), fontWeight = FontWeight.Bold)
        // The daily count covers quincenal and mensual too, the same rule cuotasFijadas uses.
        if (cDiario != null) Text("Diario, quincenal y mensual: $cDiario cuotas", color = Color(0xFF92400E), fontSize = 12.sp)
        if (cSemanal != null) Text("Semanal: $cSemanal cuotas", color = Color(0xFF92400E), fontSize = 12.sp)
    }
}

/** Start date as three boxes; a tap opens the picker unless sales dates are locked to today. */
@Composable
fun FechaSelector(bloquearFechasVentas: Boolean, datePickerDialog: DatePickerDialog, selectedDateCal: Calendar) {
    // With the lock on, taps on any box do nothing, and the note below explains why.
    val onClick = { if (!bloquearFechasVentas) datePickerDialog.show() }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Fecha de inicio", color = Color(0xFF0F172A), fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Each box formats the same Calendar on its own; MM is one-based, unlike the
            // Calendar.MONTH value passed to the dialog.
            DateBox(SimpleDateFormat("dd", Locale.US).format(selectedDateCal.time), "D", "Dia", onClick)
            DateBox(SimpleDateFormat("MM", Locale.US).format(selectedDateCal.time), "M", "Mes", onClick)
            DateBox(SimpleDateFormat("yyyy", Locale.US).format(selectedDateCal.time), "A", "Año", onClick)
        }
        if (bloquearFechasVentas) {
            Spacer(Modifier.height(8.dp))
            Text("La fecha de venta esta bloqueada en hoy", color = C_SLATE, fontSize = 12.sp)
        }
    }
}

/** Dark summary: instalment value times count and the total with interest. */
@Composable
fun ResumenCuota(
    cuotasNum: Int,
    interesEfectivo: Double,
    montoNum: Double,
    monedaSimbolo: String,
    monedaCodigo: String,
    valorCuota: Double,
    textoFrecuencia: String
) {
    // Same formula as valorCuota on the screen, so valorCuota × cuotasNum equals this total
    // whenever cuotasNum is positive.
    val total = montoNum * (1 + interesEfectivo / 100.0)
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("Resumen", color = C_STROKE, fontSize = 12.sp)
        Text(
            "$cuotasNum cuotas de ${CurrencyUtils.formatCurrency(valorCuota, monedaSimbolo, monedaCodigo)} ($textoFrecuencia)",
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold
        )
        Text(
            "Total a pagar: ${CurrencyUtils.formatCurrency(total, monedaSimbolo, monedaCodigo)} · Interes ${String.format(Locale.US, "%.2f", interesEfectivo)}%",
            color = Color(0xFFE2E8F0), fontSize = 13.sp
        )
    }
}

@Composable
fun RowScope.AddLoanButtonLabel(loading: Boolean) {
    if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
    } else {
        Text("Guardar Prestamo", color = Color.White, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun RowScope.CancelLabel() {
    Text("Cancelar", color = C_SLATE)
}
