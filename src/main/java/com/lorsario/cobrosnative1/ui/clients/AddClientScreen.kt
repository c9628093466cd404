/*
 * Builds the Compose form that creates a client. The form holds the field, photo and location
 * state, checks the input, then passes the data to ClientsViewModel.addClient and shows the
 * outcome as a toast before calling onBack. Saving needs a location fix from the fused location
 * provider, and location permission is requested first if it is missing; a fix less precise than
 * 100 m blocks the save. A photo comes from the camera (after the CAMERA permission) or the
 * gallery and is staged in tempImageUri, and it only becomes selectedPhotoUri once the
 * confirmation dialog accepts it. SectionGlassCard and LabeledField give the card and labeled
 * field layout that the form is built from.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.rememberAsyncImagePainter
import com.lorsario.cobrosnative1.allowReturnFromExternalActivity
import com.lorsario.cobrosnative1.createTempImageUri
import com.lorsario.cobrosnative1.ui.profile.uriToFile
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * The palette is internal, so other files in the module can reuse it; here it colors the header,
 * cards, fields and location message backgrounds.
 */
internal val C_MINT_500 = Color(0xFF34D399)
internal val C_MINT_600 = Color(0xFF10B981)
internal val C_MINT_700 = Color(0xFF059669)

/**
 * Translucent white at 0.90 alpha, used with C_GLASS_BORDER at 0.6 dp as the card background in
 * SectionGlassCard.
 */
internal val C_GLASS_BG = Color.White.copy(alpha = 0.90f)
internal val C_GLASS_BORDER = Color(0xFFE2E8F0).copy(alpha = 0.85f)

/**
 * C_DARK_BG fills the whole screen behind the header and the scroll area, while C_DARK_TEXT is
 * used for header text, field text and the faint halo behind the photo circle.
 */
internal val C_DARK_BG = Color(0xFF0B1210)
internal val C_DARK_TEXT = Color(0xFF0B1220)
internal val C_SOFT_BG = Color(0xFFF8FAFC)
internal val C_SOFT_GRAY = Color(0xFF64748B)
internal val C_SLATE = Color(0xFF475569)
internal val C_BORDER_IN = Color(0xFFCBD5E1)
internal val C_STROKE = Color(0xFF94A3B8)

/**
 * Of the two reds, only C_RED_500 is used in this file, as the tint of location messages classed
 * as errors.
 */
internal val C_RED_500 = Color(0xFFEF4444)
internal val C_RED_700 = Color(0xFFB91C1C)

/**
 * Vertical gradient from the darker mint at the top to the lighter mint at the bottom, painted
 * behind the header with only the bottom corners rounded.
 */
private val HEADER_BRUSH = Brush.verticalGradient(listOf(C_MINT_600, C_MINT_500))

/**
 * This form creates a client for cobroId. It requires a location fix before saving, and the photo
 * and fiador fields are optional.
 */
@Composable
fun AddClientScreen(
    viewModel: ClientsViewModel,
    onBack: () -> Unit,
    cobroId: Int
) {
    // Captured by the nested helpers and the launcher callbacks for toasts, permission checks, the
    // location client and temp image URIs.
    val context = LocalContext.current

    // Form states
    var nombre by rememberSaveable { mutableStateOf("") }
    var apellido by rememberSaveable { mutableStateOf("") }
    var cedula by rememberSaveable { mutableStateOf("") }
    var nombreNegocio by rememberSaveable { mutableStateOf("") }
    var direccion by rememberSaveable { mutableStateOf("") }
    var telefono by rememberSaveable { mutableStateOf("") }
    // The fiador fields are the only text fields guardarCliente does not check, so they reach
    // addClient exactly as typed, including as empty strings.
    var nombreFiador by rememberSaveable { mutableStateOf("") }
    var telefonoFiador by rememberSaveable { mutableStateOf("") }

    // Ruta asignada (campo de solo lectura)
    var rutaSeleccionada by rememberSaveable { mutableStateOf("nuevo") }

    // Photo state
    var selectedPhotoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Holds the candidate photo (the camera target or the gallery pick) until the confirmation
    // dialog copies it into selectedPhotoUri; it is saveable so it survives if this screen is
    // recreated while the camera or gallery is open.
    var tempImageUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // The dialog flags use plain remember, so unlike the saveable fields they go back to false if
    // the composition state is recreated.
    var showPhotoConfirmation by remember { mutableStateOf(false) }
    var showPhotoSourceDialog by remember { mutableStateOf(false) }

    // Geo states
    var latitude by rememberSaveable { mutableStateOf<Double?>(null) }
    // Latitude, longitude and accuracy are always written together in the success listener of
    // startLocation, so guardarCliente and the save button can treat a non-null accuracy as a
    // complete fix.
    var longitude by rememberSaveable { mutableStateOf<Double?>(null) }
    var accuracy by rememberSaveable { mutableStateOf<Float?>(null) }
    // The message shows progress and results, and the UI also scans its wording to choose a red or
    // a mint background.
    var locationMessage by remember { mutableStateOf<String?>(null) }
    var geoBusy by remember { mutableStateOf(false) }

    // Galería de fotos
    val galleryPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The pick is staged rather than selected directly, so the user must confirm it in the
            // dialog; a null uri means the picker was cancelled and nothing changes.
            tempImageUri = uri
            showPhotoConfirmation = true
        }
    }

    // Cámara
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && tempImageUri != null) showPhotoConfirmation = true
        else tempImageUri = null
    }
    // Runs only when CAMERA permission had to be requested. On grant it repeats the
    // already-granted branch of the source dialog: create a temp URI, store it, call
    // allowReturnFromExternalActivity and launch the camera.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            val uri = createTempImageUri(context)
            if (uri != null) {
                // tempImageUri must be set before launching, because the TakePicture callback only
                // reports success and reads the URI from this state; a failed or cancelled capture
                // resets it to null.
                tempImageUri = uri
                allowReturnFromExternalActivity(context)
                cameraLauncher.launch(uri)
            } else Toast.makeText(context, "No se pudo preparar la camara", Toast.LENGTH_SHORT).show()
        } else Toast.makeText(context, "Permiso de camara denegado", Toast.LENGTH_SHORT).show()
    }

    // Estado de guardado (del ViewModel)
    val isLoading by viewModel.addClientLoading.collectAsState()

    // Pide una ubicación de alta precisión y actualiza coordenadas y mensaje
    fun startLocation() {
        // geoBusy disables the location button and shows its spinner, and each exit path (success,
        // failure or SecurityException) sets it back to false.
        geoBusy = true
        locationMessage = "Buscando ubicacion precisa..."

        val fused = LocationServices.getFusedLocationProviderClient(context)
        try {
            // A single current-location request with no cancellation token. The result comes
            // through the listeners later, so this function returns before any coordinate state
            // changes.
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { location ->
                    geoBusy = false
                    // A null location means no fix was produced; the message then points the user
                    // at GPS and leaves earlier coordinates unchanged.
                    if (location != null) {
                        latitude = location.latitude
                        longitude = location.longitude
                        accuracy = location.accuracy
                        // The 50 m limit only picks the wording. Since toInt truncates, 35.7f
                        // gives "Ubicacion lista (precision 35 m)" and 72.4f gives the "72 m -
                        // Puede mejorar" variant.
                        val precMsg = if (location.accuracy <= 50f) {
                            "Ubicacion lista (precision ${location.accuracy.toInt()} m)"
                        } else {
                            "Ubicacion obtenida (precision ${location.accuracy.toInt()} m) - Puede mejorar"
                        }
                        locationMessage = precMsg
                    } else {
                        locationMessage = "No se pudo obtener la ubicacion. Verifica que el GPS este activado."
                    }
                }
                .addOnFailureListener { exception ->
                    geoBusy = false
                    // The text starts with "Error", so the message box below shows it in red.
                    locationMessage = "Error al obtener ubicacion: ${exception.message}"
                }
        } catch (e: SecurityException) {
            // Thrown when location permission is missing at the moment of the call; it is reported
            // the same way as an asynchronous failure.
            geoBusy = false
            locationMessage = "Error de permisos: ${e.message}"
        }
    }

    // Helper valida y guarda
    fun guardarCliente() {
        // Required fields are checked in this order and the first blank one shows its toast and
        // stops the save; isBlank treats text made only of whitespace as missing.
        if (nombre.isBlank()) { Toast.makeText(context, "El nombre es obligatorio", Toast.LENGTH_SHORT).show(); return }
        if (apellido.isBlank()) { Toast.makeText(context, "El apellido es obligatorio", Toast.LENGTH_SHORT).show(); return }
        if (cedula.isBlank()) { Toast.makeText(context, "La cedula/DNI es obligatoria", Toast.LENGTH_SHORT).show(); return }
        if (nombreNegocio.isBlank()) { Toast.makeText(context, "El nombre del negocio es obligatorio", Toast.LENGTH_SHORT).show(); return }
        if (direccion.isBlank()) { Toast.makeText(context, "La direccion es obligatoria", Toast.LENGTH_SHORT).show(); return }
        if (telefono.isBlank()) { Toast.makeText(context, "El telefono es obligatorio", Toast.LENGTH_SHORT).show(); return }
        // A fix is needed before saving. Since the three values are set together, a single null
        // means no fix has succeeded yet.
        if (latitude == null || longitude == null || accuracy == null) {
            Toast.makeText(context, "Primero obten una ubicacion", Toast.LENGTH_LONG).show(); return
        }
        // Accuracy above 60 m warns but still saves, and above 100 m it warns twice and returns.
        // For example, 75.0 shows one toast and saves, while 130.0 shows both toasts and saves
        // nothing; the save button uses the same 100 m limit in its enabled check.
        if (accuracy!! > 60f) {
            Toast.makeText(context, "Precision debil (${accuracy!!.toInt()}m). Intenta mejorarla pero puedes guardar.", Toast.LENGTH_LONG).show()
            if (accuracy!! > 100f) {
                Toast.makeText(context, "Precision muy mala (>100m). Muevete un poco.", Toast.LENGTH_LONG).show()
                return
            }
        }
        // The photo is turned into a file only when one was confirmed; otherwise photoFile is
        // null.
        val imageFile = selectedPhotoUri?.let { uriToFile(context, it) }
        // Field values go to the ViewModel untrimmed. The result comes back through onSuccess or
        // onError, and only onSuccess leaves the screen.
        viewModel.addClient(
            cobroId = cobroId,
            nombre = nombre,
            apellido = apellido,
            cedula = cedula,
            negocio = nombreNegocio,
            telefono = telefono,
            direccion = direccion,
            nombreFiador = nombreFiador,
            telefonoFiador = telefonoFiador,
            lat = latitude,
            lng = longitude,
            photoFile = imageFile,
            onSuccess = { clientId, errorMessage ->
                val toastMsg = when {
                    // With a positive id and an error starting with "PHOTO_ERROR:", the text after
                    // the prefix is appended, or a default if it is blank. For example, (12,
                    // "PHOTO_ERROR:") gives "Cliente creado correctamente, pero No se pudo subir
                    // la foto".
                    clientId > 0 && errorMessage != null && errorMessage.startsWith("PHOTO_ERROR:") -> {
                        val detail = errorMessage.removePrefix("PHOTO_ERROR:")
                        "Cliente creado correctamente, pero ${if (detail.isNotBlank()) detail else "No se pudo subir la foto"}"
                    }
                    // A positive id with any other error message, or none, counts as plain
                    // success; an id of zero or below gets the saved-for-later-sync message.
                    clientId > 0 -> "Cliente creado correctamente"
                    else -> "Cliente guardado, se sincronizara cuando haya internet"
                }
                Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show()
                onBack()
            },
            onError = { msg -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
        )
    }

    // Declared after startLocation because its callback calls it; a grant of either fine or coarse
    // location is enough to start.
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true || permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            startLocation()
        } else {
            // Contains "denegado", so it is shown with the red tint.
            locationMessage = "Permiso de ubicacion denegado"
        }
    }

    // A fixed header above a scrolling content column that fills the rest of the screen; the two
    // dialogs are declared after this Column, at the end of the composable.
    Column(modifier = Modifier.fillMaxSize().background(C_DARK_BG)) {
        // ════════════════ Header ════════════════
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(HEADER_BRUSH, RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 24.dp, bottomEnd = 24.dp))
                .padding(start = 16.dp, top = 48.dp, end = 16.dp, bottom = 22.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The back control takes its natural width first, then the title and the two weighted
            // spacers split the rest into thirds, with the title in the middle third.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The icon and the label form one click target that calls onBack directly, and the
                // typed data is not saved.
                Row(
                    modifier = Modifier.clickable { onBack() },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", Modifier.size(22.dp), C_DARK_TEXT)
                    Spacer(Modifier.width(4.dp))
                    Text("Volver", color = C_DARK_TEXT, fontSize = 14.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.05.sp)
                }
                Spacer(Modifier.weight(1f))
                Text(
                    "Nuevo Cliente",
                    color = C_DARK_TEXT, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.2).sp, textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.weight(1f))
            }
        }

        // ════════════════ Contenido ════════════════
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Selector de foto (estilo circular)
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(contentAlignment = Alignment.Center) {
                        // Halo detrás del círculo de la foto
                        Box(
                            modifier = Modifier
                                .size(118.dp)
                                .clip(CircleShape)
                                .background(C_DARK_TEXT.copy(alpha = 0.06f))
                        )
                        // A 102 dp white circle over the 118 dp halo; clickable comes after clip,
                        // so the tap area and ripple follow the circle, and a tap opens the source
                        // dialog.
                        Box(
                            modifier = Modifier
                                .size(102.dp)
                                .shadow(10.dp, CircleShape, ambientColor = Color.Black, spotColor = C_MINT_600)
                                .clip(CircleShape)
                                .background(Color.White)
                                .clickable { showPhotoSourceDialog = true },
                            contentAlignment = Alignment.Center
                        ) {
                            // Shows only the confirmed photo, never the staged tempImageUri.
                            if (selectedPhotoUri != null) {
                                Image(
                                    painter = rememberAsyncImagePainter(selectedPhotoUri),
                                    contentDescription = "Foto Cliente",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Icon(Icons.Filled.Add, "Subir Foto", Modifier.size(42.dp), C_MINT_500)
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Foto del Cliente (Opcional)",
                        color = C_DARK_TEXT,
                        fontSize = 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.08.sp
                    )
                }
            }

            // Tarjeta: Datos Principales
            SectionGlassCard(chipText = "Datos Principales") {
                // Disabled, with an onChange that does nothing, it always shows rutaSeleccionada
                // ("nuevo"); that value is not passed to addClient.
                LabeledField(
                    label = "Asignar a Ruta (Cobro)",
                    value = rutaSeleccionada,
                    onChange = { },
                    placeholder = "",
                    enabled = false,
                    placeholderBold = true
                )
                LabeledField("Nombre", nombre, { nombre = it }, "Ej: Juan")
                LabeledField("Apellido", apellido, { apellido = it }, "Ej: Perez")
                // isNumeric only asks for a number keyboard; the input is not filtered, so any
                // text can still be stored.
                LabeledField(
                    label = "Cedula / DNI",
                    value = cedula,
                    onChange = { cedula = it },
                    placeholder = "Numero de identidad",
                    isNumeric = true
                )
            }

            // Tarjeta: Ubicación y Contacto
            SectionGlassCard(chipText = "Ubicación y Contacto") {
                LabeledField("Nombre Negocio", nombreNegocio, { nombreNegocio = it }, "Ej: Tienda La Esquina")
                LabeledField("Direccion", direccion, { direccion = it }, "Direccion exacta")
                LabeledField("Telefono Cliente", telefono, { telefono = it }, "Celular", isNumeric = true)

                Spacer(Modifier.height(4.dp))
                // Botón obtener ubicación
                Button(
                    onClick = {
                        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        if (hasFine || hasCoarse) {
                            // Either granted permission is enough to request a fix without asking
                            // again.
                            startLocation()
                        } else {
                            // Both permissions are asked for at once; the result is handled by
                            // locationPermissionLauncher, which starts the location request only
                            // if one is granted.
                            locationPermissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !geoBusy,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = C_MINT_500),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp, pressedElevation = 0.dp)
                ) {
                    // The spinner replaces the label while a request is running, and the button
                    // stays disabled through enabled = !geoBusy.
                    if (geoBusy) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Obtener ubicacion")
                    }
                }
                // Shown only after a request has set a message. The keyword match ignores case and
                // catches the failure, null-fix and denial texts set above; any other text, such
                // as "Ubicacion lista (precision 12 m)", gets the mint tint.
                locationMessage?.let { msg ->
                    val isErr = msg.contains("Senal", true) || msg.contains("No se pudo", true) || msg.contains("denegado", true) || msg.contains("Error", true)
                    Spacer(Modifier.height(6.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = (if (isErr) C_RED_500 else C_MINT_500).copy(alpha = 0.10f)
                    ) { Text(msg, modifier = Modifier.padding(8.dp)) }
                }
            }

            // Tarjeta: Fiador (opcional)
            SectionGlassCard(chipText = "Fiador (Opcional)") {
                // The guarantor fields are optional, with no checks; they use the same
                // LabeledField layout as the required fields.
                LabeledField("Nombre Fiador", nombreFiador, { nombreFiador = it }, "Nombre Fiador")
                LabeledField("Telefono Fiador", telefonoFiador, { telefonoFiador = it }, "Telefono Fiador", isNumeric = true)
            }

            // The button below is enabled only when no save is running and a fix with accuracy of
            // 100 m or better exists; guardarCliente checks longitude and the other fields itself.
            Spacer(Modifier.height(2.dp))
            // CTA Guardar
            Button(
                onClick = { guardarCliente() },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = !isLoading && latitude != null && accuracy != null && accuracy!! <= 100f,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = C_MINT_500),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 3.dp, pressedElevation = 0.dp)
            ) {
                // isLoading comes from the ViewModel's addClientLoading flow, so the spinner
                // follows the ViewModel's save state rather than a local flag.
                if (isLoading) {
                    CircularProgressIndicator(Modifier.size(22.dp), Color.White, strokeWidth = 2.5.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Guardando...", color = Color.White, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.15.sp)
                } else {
                    Text("GUARDAR CLIENTE", color = Color.White, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.2.sp)
                }
            }
        }
    }

    // Confirmación de foto
    if (showPhotoConfirmation && tempImageUri != null) {
        // Shown only when the flag is set and a candidate exists. Confirming copies it to
        // selectedPhotoUri; cancelling or dismissing leaves any previously confirmed photo as it
        // was.
        AlertDialog(
            onDismissRequest = { showPhotoConfirmation = false },
            confirmButton = {
                TextButton(onClick = { selectedPhotoUri = tempImageUri; showPhotoConfirmation = false }) { Text("Usar foto") }
            },
            dismissButton = {
                TextButton(onClick = { showPhotoConfirmation = false }) { Text("Cancelar") }
            },
            title = { Text("Confirmar foto") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Deseas usar esta foto para el cliente?")
                    Spacer(Modifier.height(16.dp))
                    Box(
                        modifier = Modifier.size(150.dp).clip(CircleShape).background(Color.Gray),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Previews the staged candidate, cropped into a 150 dp circle over a gray
                        // background.
                        Image(
                            painter = rememberAsyncImagePainter(tempImageUri),
                            contentDescription = "Preview",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        )
    }

    // Selector de fuente de foto (Cámara / Galería)
    if (showPhotoSourceDialog) {
        // The confirm slot holds the camera action, and the dismiss slot holds a row with gallery
        // and cancel.
        AlertDialog(
            onDismissRequest = { showPhotoSourceDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showPhotoSourceDialog = false
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // With CAMERA already granted the capture starts at once; a null URI from
                        // createTempImageUri ends in a toast with no launch.
                        val uri = createTempImageUri(context)
                        if (uri != null) {
                            tempImageUri = uri
                            allowReturnFromExternalActivity(context)
                            cameraLauncher.launch(uri)
                        } else Toast.makeText(context, "No se pudo preparar la camara", Toast.LENGTH_SHORT).show()
                    } else {
                        // Without the permission, cameraPermissionLauncher asks for it and, on
                        // grant, continues with the same capture steps.
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }) { Text("Camara") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        showPhotoSourceDialog = false
                        try {
                            allowReturnFromExternalActivity(context)
                            galleryPickerLauncher.launch("image/*")
                        } catch (e: Exception) {
                            Toast.makeText(context, "No se encontro una aplicacion de galeria", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text("Galeria") }
                    // Only closes the dialog; no photo state changes.
                    TextButton(onClick = { showPhotoSourceDialog = false }) { Text("Cancelar") }
                }
            },
            title = { Text("Foto del cliente") },
            text = { Text("Elige de donde obtener la foto") }
        )
    }
}

/**
 * Wraps a group of fields in a rounded translucent card with a mint chip label at the top; content
 * runs in ColumnScope, so the chip and the children stack with 12 dp gaps and 16 dp padding.
 */
@Composable
private fun SectionGlassCard(
    chipText: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = C_GLASS_BG,
        border = BorderStroke(0.6.dp, C_GLASS_BORDER),
        tonalElevation = 0.dp,
        shadowElevation = 10.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                shape = CircleShape,
                color = C_MINT_600.copy(alpha = 0.12f)
            ) {
                Text(
                    text = chipText,
                    color = C_MINT_600,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
            // Drawn after the chip, so the section label always sits above the caller's fields.
            content()
        }
    }
}

/**
 * Draws a label above a single-line outlined field. The value is fully controlled by the caller,
 * so onChange must update the state or typed text will not appear; enabled = false switches to the
 * disabled colors, and isNumeric only changes the keyboard type.
 */
@Composable
private fun LabeledField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean = true,
    placeholderBold: Boolean = false,
    isNumeric: Boolean = false
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = C_SLATE, fontSize = 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.05.sp)
        // disabledTextColor is set to the same dark text, so a disabled value such as the route
        // stays as readable as editable text; only the background and border change.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = false,
            singleLine = true,
            textStyle = TextStyle(color = C_DARK_TEXT, fontSize = 14.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.02.sp),
            placeholder = { Text(placeholder, color = C_SOFT_GRAY, fontSize = 14.5.sp, fontWeight = if (placeholderBold) FontWeight.SemiBold else FontWeight.Medium) },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = C_DARK_TEXT,
                unfocusedTextColor = C_DARK_TEXT,
                disabledTextColor = C_DARK_TEXT,
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                disabledContainerColor = C_SOFT_BG,
                focusedBorderColor = C_MINT_500,
                unfocusedBorderColor = C_BORDER_IN,
                disabledBorderColor = C_BORDER_IN.copy(alpha = 0.75f)
            ),
            keyboardOptions = if (isNumeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default
        )
    }
}
