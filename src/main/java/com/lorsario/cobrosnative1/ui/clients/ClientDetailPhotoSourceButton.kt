/*
 * Backs the "Camara" choice of a photo-source dialog. A tap closes the dialog through the shared
 * flag, then checks the camera permission. If the permission is missing, it is requested.
 * Otherwise a temporary image Uri is created, stored in the shared tempCameraUri state and handed
 * to cameraLauncher. Both launchers and states belong to the caller, which handles their results.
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
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import com.lorsario.cobrosnative1.allowReturnFromExternalActivity
import com.lorsario.cobrosnative1.createTempImageUri

internal class ClientDetailPhotoSourceButton(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showPhotoSourceDialog: MutableState<Boolean>,
    private val tempCameraUri: MutableState<Uri?>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(context, cameraLauncher, cameraPermissionLauncher) {
                fun() {
                    takePhoto(context, cameraLauncher, cameraPermissionLauncher, showPhotoSourceDialog, tempCameraUri)
                }
            }
        ) {
            Text("Camara")
        }
    }

    private fun takePhoto(
        context: Context,
        cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
        permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
        photoSourceDialog: MutableState<Boolean>,
        cameraUri: MutableState<Uri?>
    ) {
        // The dialog closes on every path, including when only a permission request follows.
        photoSourceDialog.value = false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val uri = createTempImageUri(context)
            // createTempImageUri can return null, and then the camera is not launched and a short
            // toast reports the failure.
            if (uri != null) {
                // The Uri is saved before launching, so it is already set when the camera result
                // comes back.
                cameraUri.value = uri
                allowReturnFromExternalActivity(context)
                cameraLauncher.launch(uri)
            } else {
                Toast.makeText(context, "No se pudo preparar la camara", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Nothing is retried here after the request, so any follow-up belongs to the
            // permission launcher's result callback.
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
