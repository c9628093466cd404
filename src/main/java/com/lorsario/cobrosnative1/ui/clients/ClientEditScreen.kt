/*
 * Edits one client and saves the changes through the view model. Each field is seeded once from
 * cliente into remembered state, and the section items edit that state. The save button builds
 * ClientEditData from the current values and calls updateClient. When the view model's callback
 * runs, the screen either shows the server's message in a dialog or goes straight back through
 * onBack. The location permission answer, save progress and save errors are all shown here.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lorsario.cobrosnative1.data.ClientEditData
import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * "Modificar cliente": the main data, location and contact, and guarantor sections, saved through
 * ClientsViewModel.updateClient. The server's message is shown in ClientEditSuccessDialogContent.
 */
@Composable
internal fun ClientEditScreen(viewModel: ClientsViewModel, cliente: ClienteDto, onBack: () -> Unit) {
    val context = LocalContext.current
    // The remember calls have no key, so the fields are seeded from cliente only on first
    // composition. Later changes to the same client's data do not overwrite what the user typed.
    val nombre = remember { mutableStateOf(cliente.nombre) }
    val apellido = remember { mutableStateOf(cliente.apellido.orEmpty()) }
    val negocio = remember { mutableStateOf(cliente.negocio.orEmpty()) }
    val direccion = remember { mutableStateOf(cliente.direccion.orEmpty()) }
    val telefono = remember { mutableStateOf(cliente.telefono.orEmpty()) }
    val nombreFiador = remember { mutableStateOf(cliente.nombre_fiador.orEmpty()) }
    val telefonoFiador = remember { mutableStateOf(cliente.telefono_fiador.orEmpty()) }
    // Missing coordinates become 0.0, which is the value the save button treats as "no location".
    val currentLat = remember { mutableStateOf(cliente.lat ?: 0.0) }
    val currentLng = remember { mutableStateOf(cliente.lng ?: 0.0) }
    val locating = remember { mutableStateOf(false) }
    val locationMessage = remember { mutableStateOf<String?>(null) }
    val showSuccessDialog = remember { mutableStateOf(false) }
    // editMessage is kept as a State rather than delegated, so the save callback and the dialog
    // read its value when they run, not the value captured at composition.
    val editMessage = viewModel.editMessage.collectAsState()
    val editLoading by viewModel.editLoading.collectAsState()
    val editError by viewModel.editError.collectAsState()
    // The location item sets locating before asking; the answer clears it, and a grant lets the
    // button be pressed again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        locating.value = false
        // The error appears only when neither fine nor coarse location was granted, and a missing
        // map key counts as not granted. For example, coarse granted with fine denied gives no
        // message.
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] != true && permissions[Manifest.permission.ACCESS_COARSE_LOCATION] != true) {
            locationMessage.value = "Error: permiso de ubicación denegado"
        }
    }

    Column(Modifier.fillMaxSize().background(C_SOFT_BG)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            BackButton(onBack)()
            Text("Modificar Cliente", color = C_DARK_TEXT, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The cedula is passed as a plain string, and the save also sends cliente.cedula, so
            // edits here cannot change it.
            item { ClientDataItem(cliente.cedula.orEmpty(), cliente, nombre, apellido) }
            item {
                with(ClientEditLocationItem(context, permissionLauncher, negocio, direccion, telefono, locating, locationMessage, currentLat, currentLng)) { invoke() }
            }
            item { with(ClientEditFiadorItem(nombreFiador, telefonoFiador)) { invoke() } }
            item {
                // The view model's last save error is shown above the button until that state
                // changes.
                editError?.let { Text(it, color = C_RED_700, fontSize = 13.sp) }
                Button(
                    onClick = {
                        val noFix = currentLat.value == 0.0 && currentLng.value == 0.0
                        val data = ClientEditData(
                            nombre = nombre.value, apellido = apellido.value, cedula = cliente.cedula.orEmpty(),
                            negocio = negocio.value, direccion = direccion.value, telefono = telefono.value,
                            nombreFiador = nombreFiador.value, telefonoFiador = telefonoFiador.value,
                            // 0.0/0.0 is the state's "no location": the stored one is kept.
                            lat = currentLat.value.takeUnless { noFix }, lng = currentLng.value.takeUnless { noFix }
                        )
                        viewModel.updateClient(data, cliente) {
                            // editMessage is read at callback time. With a message, the success
                            // dialog opens and leaving the screen waits for it. Without one,
                            // onBack runs at once.
                            if (editMessage.value != null) showSuccessDialog.value = true else onBack()
                        }
                    },
                    enabled = !editLoading,
                    modifier = Modifier.fillMaxWidth().height(54.dp).padding(bottom = 4.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = C_MINT_500)
                ) { Text(if (editLoading) "Guardando..." else "GUARDAR CAMBIOS", color = Color.White, fontWeight = FontWeight.SemiBold) }
            }
        }
    }

    // The dialog needs both the flag and a non-null message. Dismissing it outside its content
    // also leaves the edit screen.
    if (showSuccessDialog.value && editMessage.value != null) {
        Dialog(onDismissRequest = { showSuccessDialog.value = false; onBack() }) {
            Surface(shape = RoundedCornerShape(24.dp), color = Color.White) {
                ClientEditSuccessDialogContent(editMessage, onBack, showSuccessDialog)
            }
        }
    }
}

/** The edit screen's glass card, with its title in a mint chip above the content. */
@Composable
internal fun CESectionGlassCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The card uses a translucent background, a thin border and a shadow. Inside it, the title
    // chip and each content child are spaced 12dp apart.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = C_GLASS_BG,
        border = BorderStroke(0.6.dp, C_GLASS_BORDER),
        shadowElevation = 10.dp
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Surface(shape = CircleShape, color = C_MINT_500.copy(alpha = 0.12f)) { ClientEditSectionChipText(title)() }
            content()
        }
    }
}

/** A label above an outlined field; isPhone switches the keyboard to a phone pad. */
@Composable
internal fun CELabeledField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    singleLine: Boolean = true,
    isPhone: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = C_SLATE, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // The disabled colours keep dark text on the soft background, so values in locked fields
        // stay readable. isPhone only changes the keyboard type and does not filter what is typed.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = readOnly,
            singleLine = singleLine,
            textStyle = TextStyle(color = C_DARK_TEXT, fontSize = 14.5.sp),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                disabledContainerColor = C_SOFT_BG,
                disabledTextColor = C_DARK_TEXT,
                focusedBorderColor = C_MINT_500,
                unfocusedBorderColor = C_BORDER_IN
            ),
            keyboardOptions = if (isPhone) KeyboardOptions(keyboardType = KeyboardType.Phone) else KeyboardOptions.Default
        )
    }
}
