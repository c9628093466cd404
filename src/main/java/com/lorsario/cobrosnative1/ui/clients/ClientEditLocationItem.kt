/*
 * Renders the location and contact card of the client edit list: three text fields, a button that
 * fills currentLat/currentLng from the fused location provider, and a status banner. All state is
 * passed in as MutableState, so the screen that builds this item owns the results and sees each
 * change. The button first checks fine and coarse location permission. Without either, it launches
 * the permission request. Otherwise it asks for one high-accuracy fix and writes the outcome into
 * locationMessage, which the banner shows in red or mint.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Holds no state of its own. Context is used for the permission checks and to obtain the fused
 * location client, and the launcher must accept the fine and coarse permission pair.
 */
internal class ClientEditLocationItem(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val negocio: MutableState<String>,
    private val direccion: MutableState<String>,
    private val telefono: MutableState<String>,
    private val locating: MutableState<Boolean>,
    private val locationMessage: MutableState<String?>,
    private val currentLat: MutableState<Double>,
    private val currentLng: MutableState<Double>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CESectionGlassCard("Ubicación y Contacto") {
            // ── Campos ─────────────────────────────────────────────────────────
            CELabeledField("Nombre Negocio", negocio.value, { negocio.value = it })
            // singleLine = false lets an address wrap over several lines, while the other fields
            // stay single-line.
            CELabeledField("Dirección", direccion.value, { direccion.value = it }, singleLine = false)
            CELabeledField("Teléfono Cliente", telefono.value, { telefono.value = it }, isPhone = true)

            Spacer(Modifier.height(2.dp))

            // ── Botón ubicación ────────────────────────────────────────────────
            Button(
                onClick = {
                    val fineGranted = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    val coarseGranted = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED

                    if (!fineGranted && !coarseGranted) {
                        // Setting locating before the request disables the button while the
                        // permission dialog is open. Nothing in this item clears it on this
                        // branch, so it stays true until the code handling the permission result
                        // resets it.
                        locating.value = true
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    } else {
                        // Set before the async request so the button is disabled and the banner
                        // shows progress until one of the listeners below runs.
                        locating.value = true
                        locationMessage.value = "Buscando ubicación precisa..."

                        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

                        try {
                            // The null cancellation token means the request cannot be cancelled
                            // from here. getCurrentLocation asks for a fresh fix rather than a
                            // cached one. The call returns at once with a Task, so the click
                            // handler finishes before any result arrives.
                            val task = fusedLocationClient.getCurrentLocation(
                                Priority.PRIORITY_HIGH_ACCURACY,
                                null
                            )

                            // Local helper for the success path. A successful task can still
                            // deliver a null Location, so null is reported as a failure message
                            // rather than left as success.
                            fun handleLocation(location: Location?) {
                                locating.value = false
                                if (location != null) {
                                    currentLat.value = location.latitude
                                    currentLng.value = location.longitude

                                    val accuracy = location.accuracy
                                    // A fix with accuracy at or below 50 m counts as ready. For
                                    // example, 32.7f shows "precision 32 m" because toInt
                                    // truncates, while 75.4f shows 75 m with the "Puede mejorar"
                                    // hint.
                                    locationMessage.value = if (accuracy <= 50f) {
                                        "Ubicación lista (precision ${accuracy.toInt()} m)"
                                    } else {
                                        "Ubicación obtenida (precision ${accuracy.toInt()} m) - Puede mejorar"
                                    }
                                } else {
                                    locationMessage.value = "No se pudo obtener la ubicación. Verifica GPS."
                                }
                            }

                            // Both listeners clear locating, so the button becomes enabled again
                            // after either outcome. A failure shows the exception message inside
                            // the banner text.
                            task.addOnSuccessListener { location -> handleLocation(location) }
                                .addOnFailureListener { e ->
                                    locating.value = false
                                    locationMessage.value = "Error al obtener ubicación: ${e.message}"
                                }

                        } catch (e: SecurityException) {
                            // getCurrentLocation throws SecurityException if permission is missing
                            // at call time, for example if it was revoked after the checks above.
                            // This path resets the button and reports the problem.
                            locating.value = false
                            locationMessage.value = "Error de permisos"
                        }
                    }
                },
                enabled = !locating.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(14.dp),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 2.dp,
                    pressedElevation = 0.5.dp
                ),
                colors = ButtonDefaults.buttonColors(
                    containerColor = C_MINT_500,
                    contentColor = Color.White,
                    disabledContainerColor = C_MINT_500.copy(alpha = 0.55f)
                )
            ) {
                LocateButtonLabel(locating)
            }

            // ── Mensaje de estado ──────────────────────────────────────────────
            locationMessage.value?.let { msg ->
                val isError = msg.contains("Error", ignoreCase = true) ||
                        msg.contains("No se pudo", ignoreCase = true)
                // The banner colour comes from a substring test on the message: text containing
                // "Error" or "No se pudo" turns red, anything else mint. Changing the message
                // wording above therefore also changes the colour.
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = (if (isError) C_RED_500 else C_MINT_600).copy(alpha = 0.12f),
                    border = BorderStroke(
                        0.5.dp,
                        (if (isError) C_RED_500 else C_MINT_600).copy(alpha = 0.22f)
                    )
                ) {
                    LocationMessageText(isError, locationMessage)
                }
            }
        }
    }
}
