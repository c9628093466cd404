/*
 * Renders the "Tomar foto" button of the photo-source dialog. A click closes the dialog, then
 * either starts the camera or asks for camera permission. The camera path shares tempImageUri with
 * AddClientScreenTextButton, which later copies it into selectedImageUri when the user accepts the
 * photo.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.lorsario.cobrosnative1.allowReturnFromExternalActivity
import com.lorsario.cobrosnative1.createTempImageUri

@Composable
private fun AddClientScreenCameraButton(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showPhotoSourceDialog: MutableState<Boolean>,
    tempImageUri: MutableState<Uri?>,
) {
    TextButton(
                onClick = {
                    showPhotoSourceDialog.value = false
                    if (
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.CAMERA
                        ) ==
                            PackageManager.PERMISSION_GRANTED
                    ) {
                        val uri = createTempImageUri(context)
                        // createTempImageUri can return null. In that case a short toast is shown
                        // and the camera is not launched.
                        if (uri != null) {
                            // The Uri is stored before launch so the file the camera writes into
                            // is still known when the photo is confirmed.
                            tempImageUri.value = uri
                            allowReturnFromExternalActivity(context)
                            cameraLauncher.launch(uri)
                        } else Toast.makeText(context, "No se pudo preparar la camara", Toast.LENGTH_SHORT).show()
                    } else {
                        // Without permission, this click only requests it and does not open the
                        // camera.
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
            ) { Text("Tomar foto") }
}
