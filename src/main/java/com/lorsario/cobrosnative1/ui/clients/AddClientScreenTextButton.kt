/*
 * Confirms a captured photo: a click copies tempImageUri into selectedImageUri and closes the
 * confirmation dialog.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun AddClientScreenTextButton(
    tempImageUri: MutableState<Uri?>,
    selectedImageUri: MutableState<Uri?>,
    showPhotoConfirmation: MutableState<Boolean>,
) {
    // If tempImageUri is null at click time, selectedImageUri becomes null too.
    TextButton(
                onClick = {
                    selectedImageUri.value = tempImageUri.value
                    showPhotoConfirmation.value = false
                }
            ) { Text("Usar esta foto") }
}
