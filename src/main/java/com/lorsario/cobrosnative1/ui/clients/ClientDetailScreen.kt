/*
 * Shows the selected client's detail panel and runs its photo upload and no-payment visit flows.
 * The panel creates remembered MutableState holders and passes them to the actions card, the photo
 * items and the dialogs. Those callees flip the flags, and the panel shows the matching dialog at
 * the end of composition. A photo upload begins when a photo card stores its tipo and opens the
 * source dialog. The gallery or camera launcher then returns a Uri, which upload turns into a file
 * and sends to the view model with that tipo. Upload progress and errors come back as view-model
 * state collected here.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.rememberAsyncImagePainter
import com.lorsario.cobrosnative1.allowReturnFromExternalActivity
import com.lorsario.cobrosnative1.createTempImageUri
import com.lorsario.cobrosnative1.data.LocationHolder
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.ui.profile.uriToFile

/** Motives offered by "Notificar NO pago"; "Otro" asks for the text. */
private val VISIT_OPTIONS = listOf("Cliente ausente", "Sin dinero", "Otro")

/**
 * The selected client's panel: actions, photos, and the dialogs they open (no-payment visit, photo
 * source, enlarged photo). "Modificar cliente" shows the edit screen, which has no flag in
 * MainActivityOnCreateContent, so the panel holds it.
 */
@Composable
fun ClientDetailPanel(
    viewModel: ClientsViewModel,
    tokenStore: TokenStore,
    cliente: ClienteDto,
    onClosePanel: () -> Unit,
    onShowMap: () -> Unit,
    onViewAccounts: (ClienteDto) -> Unit,
) {
    val context = LocalContext.current
    // The flag is keyed by cliente.id, so selecting another client starts again on the panel view.
    // rememberSaveable keeps the flag across configuration changes.
    var editing by rememberSaveable(cliente.id) { mutableStateOf(false) }
    // While editing, the edit screen replaces the whole panel. The early return keeps every
    // remember below out of composition, so their values start fresh when editing ends.
    if (editing) {
        ClientEditScreen(viewModel = viewModel, cliente = cliente, onBack = { editing = false })
        return
    }
    // produceState runs the block once in a coroutine. Until it sets the value, sid is the empty
    // initial value, and a null sid is also turned into an empty string.
    val sid by produceState("") { value = tokenStore.getSid().orEmpty() }
    val showNotifyDialog = remember { mutableStateOf(false) }
    val selectedOption = remember { mutableStateOf("") }
    val otherDetail = remember { mutableStateOf("") }
    val enlargedPhotoUrl = remember { mutableStateOf<String?>(null) }
    // A photo card stores its tipo here before it opens the source dialog. upload reads it later
    // and does nothing while it is null.
    val photoUploadTipo = remember { mutableStateOf<String?>(null) }
    val showPhotoSourceDialog = remember { mutableStateOf(false) }
    // TakePicture reports only a Boolean, so the Uri handed to it at launch is kept here for the
    // result callback to upload.
    val tempCameraUri = remember { mutableStateOf<Uri?>(null) }
    val photoUploadLoading by viewModel.photoUploadLoading.collectAsState()
    val photoUploadError by viewModel.photoUploadError.collectAsState()

    // upload returns silently when no tipo is chosen or uriToFile gives null. The success toast
    // comes from the view model's callback, and failures arrive through photoUploadError.
    fun upload(uri: Uri) {
        val tipo = photoUploadTipo.value ?: return
        val file = uriToFile(context, uri) ?: return
        viewModel.uploadClientPhoto(cliente.id, file, tipo) {
            Toast.makeText(context, "Foto subida", Toast.LENGTH_SHORT).show()
        }
    }
    // GetContent gives a null Uri when the user backs out of the picker, and then nothing is
    // uploaded.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) upload(uri)
    }
    // The picture is written into the Uri passed at launch. That stored Uri is uploaded only when
    // success is true.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        tempCameraUri.value?.let { if (success) upload(it) }
    }
    // The camera runs only after this permission result. On a grant, a temp Uri is created and
    // stored before launching, so the result callback can find it. A denial, or a null Uri from
    // createTempImageUri, both end in the same denial toast.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val uri = if (granted) createTempImageUri(context) else null
        if (uri != null) {
            tempCameraUri.value = uri
            allowReturnFromExternalActivity(context)
            cameraLauncher.launch(uri)
        } else Toast.makeText(context, "Permiso de camara denegado", Toast.LENGTH_SHORT).show()
    }
    // The effect is keyed on the error value, so each new message is shown once. Clearing the
    // state sets the key back to null, which lets a later identical error show again.
    LaunchedEffect(photoUploadError) {
        photoUploadError?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearPhotoUploadState()
        }
    }

    Surface(Modifier.fillMaxSize(), color = Color(0xFFF3F4F6)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // trim drops the trailing space when apellido is absent. For example, nombre
                    // "Ana" with a null apellido gives "Ana " and then "Ana".
                    Text("${cliente.nombre} ${cliente.apellido.orEmpty()}".trim(), color = C_DARK_TEXT, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    cliente.negocio?.let { Text(it, color = C_SOFT_GRAY, fontSize = 13.sp) }
                }
                IconButton(onClick = onClosePanel) { Icon(Icons.Filled.Close, "Cerrar") }
            }
            // The bar sits between the header and the list while photoUploadLoading is true.
            if (photoUploadLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = C_MINT_600)
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    // The edit action sets editing, which on recomposition swaps the panel for
                    // ClientEditScreen. The card also receives showNotifyDialog, the flag that
                    // shows the visit dialog below.
                    with(ClientDetailActionsCard(cliente, context, onShowMap, { editing = true }, onViewAccounts, showNotifyDialog)) { invoke() }
                }
                item { ClientPhotosItem(sid, cliente, enlargedPhotoUrl, photoUploadTipo, showPhotoSourceDialog) }
            }
        }
    }

    // selectedOption and otherDetail are remembered by the panel, not by the dialog, so reopening
    // it keeps the last choice. The coordinates are read from LocationHolder when Confirm is
    // tapped. The dialog closes only on success, and on an error a toast appears while the dialog
    // stays open for another try.
    if (showNotifyDialog.value) {
        Dialog(onDismissRequest = { showNotifyDialog.value = false }) {
            Surface(shape = RoundedCornerShape(24.dp), color = Color.White) {
                NotifyVisitDialogContent(
                    options = VISIT_OPTIONS,
                    selectedOption = selectedOption,
                    otherDetail = otherDetail,
                    onDismiss = { showNotifyDialog.value = false },
                    onConfirm = { motivo, comentario ->
                        viewModel.recordVisit(
                            cliente.id, motivo, comentario, LocationHolder.lat, LocationHolder.lng,
                            onSuccess = {
                                showNotifyDialog.value = false
                                Toast.makeText(context, "Novedad registrada", Toast.LENGTH_SHORT).show()
                            },
                            onError = { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
                        )
                    }
                )
            }
        }
    }

    // The confirm slot holds the camera button and the dismiss slot holds the gallery button. Both
    // paths close this dialog before an external app opens.
    if (showPhotoSourceDialog.value) {
        AlertDialog(
            onDismissRequest = { showPhotoSourceDialog.value = false },
            confirmButton = { ClientDetailPhotoSourceButton(context, cameraLauncher, cameraPermissionLauncher, showPhotoSourceDialog, tempCameraUri)() },
            dismissButton = {
                TextButton(onClick = {
                    showPhotoSourceDialog.value = false
                    try {
                        allowReturnFromExternalActivity(context)
                        galleryLauncher.launch("image/*")
                    } catch (e: Exception) {
                        Toast.makeText(context, "No se encontro una aplicacion de galeria", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("Galeria") }
            },
            title = { Text("Subir foto") },
            text = { Text("Elige de donde obtener la foto") }
        )
    }

    // A non-null URL shows the enlarged image. Tapping the image or dismissing the dialog sets the
    // URL back to null, which closes it.
    enlargedPhotoUrl.value?.let { url ->
        Dialog(onDismissRequest = { enlargedPhotoUrl.value = null }) {
            Image(
                painter = rememberAsyncImagePainter(url),
                contentDescription = "Foto ampliada",
                modifier = Modifier.fillMaxWidth().clickable { enlargedPhotoUrl.value = null },
                contentScale = ContentScale.Fit
            )
        }
    }
}

/** A tappable two-line row of the actions card. */
@Composable
internal fun ActionRow(title: String, subtitle: String, onClick: () -> Unit) {
    // An empty subtitle leaves out the second line entirely, so the row has only the title.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)) {
        Text(title, color = C_DARK_TEXT, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (subtitle.isNotEmpty()) Text(subtitle, color = Color(0xFF6B7280), fontSize = 12.5.sp)
    }
}

/**
 * One photo card: the thumbnail (tap to enlarge) or a placeholder when there is none, and an upload
 * button that opens the source dialog for this tipo.
 */
@Composable
internal fun ColumnScope.PhotoCardContent(
    absUrl: String?,
    tipo: String,
    label: String,
    enlargedPhotoUrl: MutableState<String?>,
    photoUploadTipo: MutableState<String?>,
    showPhotoSourceDialog: MutableState<Boolean>,
) {
    // The thumbnail box is clickable only when a URL exists, and tapping it copies that URL into
    // enlargedPhotoUrl. The upload button records this card's tipo in the same handler that opens
    // the source dialog, so upload later sends the file under the right tipo.
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(64.dp).background(C_SOFT_BG, RoundedCornerShape(12.dp))
                .clickable(enabled = absUrl != null) { enlargedPhotoUrl.value = absUrl },
            contentAlignment = Alignment.Center
        ) {
            if (absUrl != null) {
                Image(rememberAsyncImagePainter(absUrl), "Foto $label", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text("Sin foto", color = C_SOFT_GRAY, fontSize = 11.sp)
            }
        }
        Text(label, Modifier.weight(1f).padding(start = 12.dp), color = C_DARK_TEXT, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        TextButton(onClick = {
            photoUploadTipo.value = tipo
            showPhotoSourceDialog.value = true
        }) { Text("Subir $label") }
    }
}
