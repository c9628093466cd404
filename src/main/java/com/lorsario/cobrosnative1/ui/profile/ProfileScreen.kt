/*
 * Builds the collector's profile screen in Jetpack Compose, with a gradient header and avatar, a
 * form for the default loan settings, account actions and a plan-status card with a payment
 * button. Default values come from flows on ClientsRepository and are copied into local text and
 * toggle states that the user edits. "Guardar configuración" validates those states before
 * launching a save. Picking an avatar image copies it to a cache file with uriToFile, uploads it
 * through the repository in uploadProfilePhoto and deletes the copy. A shared loading flag drives
 * the progress ring over the avatar.
 */
package com.lorsario.cobrosnative1.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.utils.CurrencyUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

// Paleta Mint Fintech
private val C_MINT_500 = Color(0xFF34D399)
private val C_MINT_600 = Color(0xFF10B981)
private val C_MINT_900 = Color(0xFF064E3B)

// Glass / superficies
private val C_GLASS_BG = Color.White.copy(alpha = 0.90f)
private val C_GLASS_BORDER = Color(0xFFE2E8F0).copy(alpha = 0.85f)
/**
 * Dark background behind the scrolling column, so the light cards and the mint header stand out
 * from it.
 */
private val C_DARK_BG = Color(0xFF0B1210)
private val C_DARK_TEXT = Color(0xFF0B1220)
private val C_SOFT_BG = Color(0xFFF8FAFC)
private val C_SOFT_GRAY = Color(0xFF64748B)
private val C_RED_500 = Color(0xFFEF4444)

/**
 * Vertical gradient from the darker mint to the lighter one, painted behind the header with
 * rounded bottom corners.
 */
private val HEADER_BRUSH = Brush.verticalGradient(
    colors = listOf(C_MINT_600, C_MINT_500)
)

/**
 * Callers pass the repository that supplies and stores the defaults, an optional sid for building
 * the payment URL, and optional ResultsData for the plan status. Navigation is left to the three
 * callbacks.
 */
@Composable
fun ProfileScreen(
    name: String?,
    repository: ClientsRepository,
    sid: String? = null,
    data: ResultsData? = null,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onViewLogs: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set to true by the image-picker callback and reset to false only in the finally block of
    // uploadProfilePhoto, so the ring over the avatar stays up until the upload ends, fails or is
    // skipped.
    val loading = remember { mutableStateOf(false) }
    // Holds only the picture chosen on this screen; it starts as null each time the screen enters
    // composition, so the person icon shows until the user picks an image.
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    
    // Observe currency and individual defaults
    val currencySymbol by repository.currencySymbol.collectAsState(initial = "$")
    // The initial values are shown until each repository flow emits. On a fresh screen the form
    // can briefly show "MXN", 20% interest and 24 instalments before the stored values arrive.
    val currencyCode by repository.currencyCode.collectAsState(initial = "MXN")
    val cobroCupoDefault by repository.cobroCupoDefault.collectAsState(initial = 0.0)
    val cobroInteres by repository.cobroInteres.collectAsState(initial = 20.0)
    val cobroUsarInteresMensual by repository.cobroUsarInteresMensual.collectAsState(initial = 0)
    val cobroInteresMensual by repository.cobroInteresMensual.collectAsState(initial = 0.0)
    val cobroCuotas by repository.cobroCuotas.collectAsState(initial = 24)
    val cobroCuotasSemanal by repository.cobroCuotasSemanal.collectAsState(initial = 0)
    // Falls back to a one-item list with "diario" before the first emission, so at first only the
    // daily chip is selected.
    val cobroFrecuencias by repository.cobroFrecuenciasPermitidas.collectAsState(initial = listOf("diario"))

    // Every editable state is keyed on its source value, so a new emission from the repository
    // rebuilds the state and replaces any unsaved text. The cupo text is also rebuilt when the
    // currency code changes, so it is reformatted for the new currency.
    val cupoText = remember(cobroCupoDefault, currencyCode) {
        mutableStateOf(CurrencyUtils.formatInputAmount(cobroCupoDefault, currencyCode))
    }
    // Interest keeps one decimal and the monthly rate keeps two, with trailing zeros dropped by
    // formatDecimal. For example, 20.0 shows as "20" and 1.50 shows as "1.5".
    val interesText = remember(cobroInteres) { mutableStateOf(formatDecimal(cobroInteres, 1)) }
    val interesMensualText = remember(cobroInteresMensual) { mutableStateOf(formatDecimal(cobroInteresMensual, 2)) }
    // A stored value of zero or less shows as an empty field. For the default instalments, saving
    // an empty field then fails validation, because toIntOrNull returns null.
    val cuotasText = remember(cobroCuotas) { mutableStateOf(if (cobroCuotas > 0) cobroCuotas.toString() else "") }
    val cuotasSemanalText = remember(cobroCuotasSemanal) { mutableStateOf(if (cobroCuotasSemanal > 0) cobroCuotasSemanal.toString() else "") }
    // The repository stores this flag as an integer. Only 1 counts as on, so any other value
    // starts the switch off.
    val usarInteresMensual = remember(cobroUsarInteresMensual) { mutableStateOf(cobroUsarInteresMensual == 1) }
    // Each chip state is true when its lowercase key is present in the stored list. The keys match
    // the strings that the save button adds back.
    val frecDiaria = remember(cobroFrecuencias) { mutableStateOf(cobroFrecuencias.contains("diario")) }
    val frecSemanal = remember(cobroFrecuencias) { mutableStateOf(cobroFrecuencias.contains("semanal")) }
    val frecQuincenal = remember(cobroFrecuencias) { mutableStateOf(cobroFrecuencias.contains("quincenal")) }
    val frecMensual = remember(cobroFrecuencias) { mutableStateOf(cobroFrecuencias.contains("mensual")) }
    // No URL is built when sid is null or blank. The payment button is then disabled, and
    // openCheckout would show a toast.
    val paymentUrl = remember(sid) {
        if (!sid.isNullOrBlank()) {
            ClientsRepository.withSidInUrl("https://www.plan-billing.example/individual_plan_payment.php", sid)
        } else {
            null
        }
    }

    // The first non-blank field wins: paidUntil, then trialEndsAt, then liquidationMessage. If all
    // three are blank, or data is null, a prompt to activate the plan is shown.
    val planStatusText = when {
        data?.paidUntil.isNullOrBlank().not() -> "Plan activo hasta ${data?.paidUntil}"
        data?.trialEndsAt.isNullOrBlank().not() -> "Prueba gratis activa hasta ${data?.trialEndsAt}"
        // This branch runs only when the message is non-blank, so the "Plan individual" fallback
        // is reached only if the value becomes null between the two reads.
        data?.liquidationMessage.isNullOrBlank().not() -> {
            data?.liquidationMessage ?: "Plan individual"
        }
        else -> "Activa tu plan individual para mantener la ruta lista para liquidar."
    }
    // The colour depends only on canLiquidate, not on which status text was chosen. An active
    // trial with canLiquidate false is therefore drawn in orange.
    val planStatusColor = if (data?.canLiquidate == true) C_MINT_600 else Color(0xFFEA580C)

    // GetContent hands back null when the user cancels the picker. In that case nothing changes
    // and no upload starts.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            photoUri.value = uri
            loading.value = true
            // The picked image is shown at once from its local URI, before the upload finishes,
            // and it stays shown even if the upload fails. The coroutine belongs to the
            // composition's scope and is cancelled if the screen leaves composition.
            scope.launch {
                uploadProfilePhoto(context, uri, repository, loading)
            }
        }
    }

    Column(
            modifier = Modifier
                    .fillMaxSize()
                    .background(C_DARK_BG)
                    .verticalScroll(rememberScrollState())
    ) {
        // Header con flecha de regreso
        Box(
                modifier = Modifier
                        .fillMaxWidth()
                        .background(HEADER_BRUSH, RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp))
                        .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 36.dp)
        ) {
            // Botón de regreso con etiqueta
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only this inner row, the icon with its label, is clickable. The rest of the top
                // bar ignores taps.
                Row(
                    modifier = Modifier
                        .clickable { onBack() },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Volver", modifier = Modifier.size(22.dp), tint = C_DARK_TEXT)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        "Volver",
                        color = C_DARK_TEXT,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.05.sp
                    )
                }
                // Weighted children share the width left over after the back button is measured.
                // The title therefore sits centred in the middle third of that leftover space, not
                // in the exact centre of the screen.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    "Perfil",
                    modifier = Modifier.weight(1f),
                    color = C_DARK_TEXT,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.2).sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.weight(1f))
            }

            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(top = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Avatar circular con halo y acción
                Box(
                        contentAlignment = Alignment.Center
                ) {
                    // Halo
                    Box(
                            modifier = Modifier
                                    .size(110.dp)
                                    .clip(CircleShape)
                                    .background(C_DARK_TEXT.copy(alpha = 0.08f))
                    )
                    Box(
                            modifier = Modifier
                                    .size(96.dp)
                                    .shadow(10.dp, CircleShape, clip = false, ambientColor = Color.Black, spotColor = C_MINT_900)
                                    .clip(CircleShape)
                                    .background(C_MINT_900)
                                    .clickable { launcher.launch("image/*") },
                            contentAlignment = Alignment.Center
                    ) {
                        // Coil loads the URI asynchronously. Crop fills the clipped circle without
                        // distorting the picture.
                        if (photoUri.value != null) {
                            Image(
                                    painter = rememberAsyncImagePainter(photoUri.value),
                                    contentDescription = "Profile Photo",
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(52.dp), tint = C_MINT_500)
                        }
                    }
                    // The ring is aligned to the top-end of the avatar Box and nudged 4 dp
                    // outward, so it overlaps the edge of the halo.
                    if (loading.value) {
                        CircularProgressIndicator(
                                modifier = Modifier
                                        .size(30.dp)
                                        .align(Alignment.TopEnd)
                                        .offset(x = 4.dp, y = (-4).dp),
                                strokeWidth = 2.5.dp,
                                color = Color.White
                        )
                    }
                }

                // Nombre en grande y "Cobrador" en pequeño
                Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // A null name falls back to the same word used as the role line below, so both
                    // lines can read "Cobrador".
                    Text(name ?: "Cobrador", color = C_DARK_TEXT, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.3).sp)
                    Text("Cobrador", color = C_DARK_TEXT.copy(alpha = 0.78f), fontSize = 14.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.1.sp)
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Card con configuración individual del cobro
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16f.dp, end = 16f.dp, top = 0.dp, bottom = 8.dp),
            shape = RoundedCornerShape(24.dp),
            color = C_GLASS_BG,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
            border = BorderStroke(0.6.dp, C_GLASS_BORDER)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Settings, contentDescription = null, modifier = Modifier.size(20.dp), tint = C_MINT_600)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Configuración del cobro", color = C_DARK_TEXT, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
                }

                Text("Estos valores se usan por defecto al crear préstamos en tu negocio individual.", color = C_SOFT_GRAY, fontSize = 13.sp, letterSpacing = 0.05.sp)

                Text("Moneda: $currencyCode", color = C_DARK_TEXT, fontSize = 13.sp, fontWeight = FontWeight.Medium)

                // The field keeps raw text, and parsing happens only on save. The supporting
                // preview gets State holders from rememberUpdatedState, so it reads the latest
                // currency symbol and code on each recomposition.
                OutlinedTextField(
                    value = cupoText.value,
                    onValueChange = { cupoText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Cupo por defecto") },
                    supportingText = {
                        CupoPreviewText(cupoText, rememberUpdatedState(currencySymbol), rememberUpdatedState(currencyCode))
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true
                )

                // The keyboard type only suggests a numeric pad; any text can still be typed.
                // Validation happens in the save handler, which also accepts a comma as the
                // decimal separator.
                OutlinedTextField(
                    value = interesText.value,
                    onValueChange = { interesText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Interés por defecto (%)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Usar interés mensual", color = C_DARK_TEXT, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text("Si lo activas, la app calcula el interés por periodo.", color = C_SOFT_GRAY, fontSize = 12.sp)
                    }
                    Switch(
                        checked = usarInteresMensual.value,
                        onCheckedChange = { usarInteresMensual.value = it }
                    )
                }

                // The monthly-rate field is removed from the layout when the switch is off. Its
                // text state is kept, though, and is still parsed on save.
                if (usarInteresMensual.value) {
                    OutlinedTextField(
                        value = interesMensualText.value,
                        onValueChange = { interesMensualText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Interés mensual (%)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true
                    )
                }

                // Must parse to a positive whole number on save; blank, zero, negative or decimal
                // text is rejected.
                OutlinedTextField(
                    value = cuotasText.value,
                    onValueChange = { cuotasText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Cuotas por defecto") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true
                )

                // May be left blank, which saves as null. If any text is present, it must parse to
                // a positive integer.
                OutlinedTextField(
                    value = cuotasSemanalText.value,
                    onValueChange = { cuotasSemanalText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Cuotas semanales") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true
                )

                Text("Frecuencias permitidas", color = C_DARK_TEXT, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // Scrolls sideways so the four chips stay on one line on narrow screens.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip flips its own state, and any combination is allowed here,
                    // including none selected.
                    FrecuenciaChip("Diario", frecDiaria.value) { frecDiaria.value = !frecDiaria.value }
                    FrecuenciaChip("Semanal", frecSemanal.value) { frecSemanal.value = !frecSemanal.value }
                    FrecuenciaChip("Quincenal", frecQuincenal.value) { frecQuincenal.value = !frecQuincenal.value }
                    FrecuenciaChip("Mensual", frecMensual.value) { frecMensual.value = !frecMensual.value }
                }

                // Every field is parsed first, and then the checks run in form order. The first
                // failure shows a toast and returns from the click without saving, so later fields
                // are not checked and nothing is written.
                Button(
                    onClick = {
                        val cupoDefault = CurrencyUtils.parseFlexibleNumber(cupoText.value)
                        val interesDefault = interesText.value.replace(',', '.').toDoubleOrNull()
                        val interesMensualDefault = interesMensualText.value.replace(',', '.').toDoubleOrNull()
                        val cuotasDefault = cuotasText.value.toIntOrNull()
                        val cuotasSemanalDefault = cuotasSemanalText.value.toIntOrNull()
                        val frecuenciasSeleccionadas = buildList {
                            // Keys are added in a fixed order: diario, semanal, quincenal,
                            // mensual. If no chip is selected, the list falls back to only
                            // "diario", so at least one frequency is always passed to the save.
                            if (frecDiaria.value) add("diario")
                            if (frecSemanal.value) add("semanal")
                            if (frecQuincenal.value) add("quincenal")
                            if (frecMensual.value) add("mensual")
                        }.ifEmpty { listOf("diario") }

                        if (cupoDefault == null || cupoDefault < 0.0) {
                            // Reached when parseFlexibleNumber returns null or a negative number.
                            // Zero is accepted as a default cupo.
                            Toast.makeText(context, "Revisa el cupo por defecto", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        if (interesDefault == null || interesDefault < 0.0) {
                            // Interest text has commas turned into dots, so "12,5" parses as 12.5.
                            // Null or negative values stop here, and zero is allowed.
                            Toast.makeText(context, "Revisa el interés por defecto", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        if (usarInteresMensual.value && (interesMensualDefault == null || interesMensualDefault < 0.0)) {
                            // Checked only when the switch is on. With the switch off, an
                            // unparsable monthly rate is passed on as null without a warning.
                            Toast.makeText(context, "Revisa el interés mensual", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        if (cuotasDefault == null || cuotasDefault <= 0) {
                            // Zero is rejected here, unlike cupo and interest, because the check
                            // is less than or equal to zero.
                            Toast.makeText(context, "Revisa las cuotas por defecto", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        if (cuotasSemanalText.value.isNotBlank() && (cuotasSemanalDefault == null || cuotasSemanalDefault <= 0)) {
                            // Blank text is skipped here and saves as null. "0" or "abc" are
                            // rejected.
                            Toast.makeText(context, "Revisa las cuotas semanales", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        scope.launch {
                            // Runs in the screen's coroutine scope. It receives the switch's
                            // MutableState itself rather than a Boolean, so the flag is read when
                            // the save reads it, not when the button was pressed.
                            saveCobroSettings(
                                repository,
                                cupoDefault,
                                interesDefault,
                                interesMensualDefault,
                                cuotasDefault,
                                cuotasSemanalDefault,
                                frecuenciasSeleccionadas,
                                context,
                                usarInteresMensual
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = C_MINT_600)
                ) { Text("Guardar configuración", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            }
        }

        // Card de acciones de cuenta
        Surface(
                modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16f.dp, end = 16f.dp, top = 0.dp, bottom = 8.dp),
                shape = RoundedCornerShape(24.dp),
                color = C_GLASS_BG,
                tonalElevation = 0.dp,
                shadowElevation = 12.dp,
                border = BorderStroke(0.6.dp, C_GLASS_BORDER)
        ) {
            Column(
                    modifier = Modifier
                            .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Navigation is handed straight to the callbacks. This card holds no state of its
                // own.
                OutlinedButton(
                        onClick = onViewLogs,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = C_DARK_TEXT),
                        border = BorderStroke(1.dp, Color(0xFFCBD5E1))
                ) { Text("Ver logs", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                // Red container so logout stands apart from the mint actions. Zero vertical
                // content padding keeps the 52 dp height set by the modifier.
                Button(
                        onClick = onLogout,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = C_RED_500),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp, pressedElevation = 0.dp),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 0.dp)
                ) { Text("Salir", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            }
        }

        // Plan card: status text and colour come from ResultsData, and the button opens the
        // checkout built from sid.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16f.dp, end = 16f.dp, top = 0.dp, bottom = 8.dp),
            shape = RoundedCornerShape(24.dp),
            color = C_GLASS_BG,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
            border = BorderStroke(0.6.dp, C_GLASS_BORDER)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Plan individual", color = C_DARK_TEXT, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    text = planStatusText,
                    color = planStatusColor,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
                Text(
                    text = "Paga tu suscripción mensual con dLocal Go para seguir usando la ruta individual sin bloqueos.",
                    color = C_SOFT_GRAY,
                    fontSize = 12.sp
                )
                // Disabled while paymentUrl is null or blank. openCheckout still checks the URL
                // itself.
                Button(
                    onClick = {
                        openCheckout(paymentUrl, context)
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = !paymentUrl.isNullOrBlank(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = C_MINT_600)
                ) { Text("Pagar suscripción mensual", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
    }
}

/**
 * Wraps FilterChip with this screen's colours. Selected chips get a filled mint container, white
 * bold text and a darker mint border.
 */
@Composable
private fun FrecuenciaChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium) },
        shape = RoundedCornerShape(12.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color.White,
            labelColor = C_DARK_TEXT,
            selectedContainerColor = C_MINT_500,
            selectedLabelColor = Color.White
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = Color(0xFFCBD5E1),
            selectedBorderColor = C_MINT_600
        )
    )
}

/**
 * Shows a toast instead of launching anything when no URL was built.
 */
private fun openCheckout(url: String?, context: Context) {
    if (url.isNullOrBlank()) {
        Toast.makeText(context, "No hay sesión activa para abrir el pago", Toast.LENGTH_SHORT).show()
        return
    }
    // Any failure to start the view intent, such as no app able to open the URL, is turned into a
    // toast rather than a crash.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Throwable) {
        Toast.makeText(context, "No se pudo abrir el checkout", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Sends the validated values to triggerConfigCobro. The monthly-interest flag is read from the
 * passed state at call time.
 */
private suspend fun saveSettings(
    repository: ClientsRepository,
    cupo: Double,
    interes: Double,
    interesMensual: Double?,
    cuotas: Int,
    cuotasSemanal: Int?,
    frecuencias: List<String>,
    context: Context,
    usarInteresMensual: androidx.compose.runtime.MutableState<Boolean>
) {
    val result = repository.triggerConfigCobro(
        cupo = cupo,
        interes = interes,
        cuotas = cuotas,
        cuotasSemanal = cuotasSemanal,
        frecuenciasPermitidas = frecuencias,
        usarInteresMensual = usarInteresMensual.value,
        interesMensual = interesMensual
    )
    // A non-null result from the repository is shown as-is. Null shows the success message.
    Toast.makeText(context, result ?: "Configuración de cobros guardada", Toast.LENGTH_SHORT).show()
}

/**
 * Formats with a dot separator whatever the device locale, and then strips trailing zeros and a
 * trailing dot.
 */
private fun formatDecimal(value: Double, decimals: Int): String {
    // Example: 0.0 with 1 decimal gives "0.0", then "0.", then "0". A value of 12.25 with 2
    // decimals is unchanged.
    val formatted = String.format(Locale.US, "%." + decimals + "f", value)
    return formatted.trimEnd('0').trimEnd('.')
}

/**
 * Returns early without uploading if the copy fails. The finally block still runs, so the loading
 * flag is always cleared on the main dispatcher.
 */
private suspend fun uploadProfilePhoto(
    context: Context,
    uri: Uri,
    repository: ClientsRepository,
    loadingState: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // uriToFile catches its own errors and returns null, so a failed copy ends quietly here
        // without a toast.
        val file = uriToFile(context, uri) ?: return
        // The temporary copy is removed once uploadPhoto returns or throws.
        val result = try { repository.uploadPhoto(file) } finally { file.delete() }
        // Only the exact string "OK" counts as success. Any other reply, including null, is shown
        // in an error toast.
        if (result != "OK") {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Error al subir imagen: $result", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    } finally {
        // Switches to Main before writing the Compose state, because this function may be resuming
        // on another dispatcher after uploadPhoto.
        withContext(Dispatchers.Main) {
            loadingState.value = false
        }
    }
}

// Helper para extraer Uri a File
internal fun uriToFile(context: Context, uri: Uri): File? {
    // Copies the content behind the URI into the app's cache directory, because the upload takes a
    // File, not a content URI.
    return try {
        val contentResolver = context.contentResolver
        // The name carries the current time in milliseconds, so separate picks normally get
        // separate files. The .jpg suffix is fixed whatever the picked image type is.
        val tempFile = File(context.cacheDir, "temp_profile_${System.currentTimeMillis()}.jpg")
        // The content resolver can return null for a URI it cannot open. That returns null without
        // creating the file.
        val inputStream = contentResolver.openInputStream(uri) ?: return null
        inputStream.use { input ->
            FileOutputStream(tempFile).use { output ->
                input.copyTo(output)
            }
        }
        // The caller owns the returned file and must delete it. uploadProfilePhoto does this in a
        // finally block around the upload.
        tempFile
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
