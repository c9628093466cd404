/*
 * Persists cobro settings through the repository and reports the outcome with a toast: a short
 * confirmation on success, or a long toast with the exception message (or a fallback) on failure.
 */
package com.lorsario.cobrosnative1.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lorsario.cobrosnative1.data.ClientsRepository

internal suspend fun saveCobroSettings(
    repository: ClientsRepository,
    cupoDefault: Double,
    interes: Double,
    interesMensual: Double?,
    cuotas: Int,
    cuotasSemanal: Int?,
    frecuencias: List<String>,
    context: Context,
    usarInteresMensual: MutableState<Boolean>
) {
    try {
        // Monthly interest is stored as 0.0 whenever the monthly toggle is off or no value was
        // given, and a null weekly count becomes 0.
        repository.saveCobroSettings(
            cupoDefault = cupoDefault,
            interes = interes,
            usarInteresMensual = usarInteresMensual.value,
            interesMensual = if (usarInteresMensual.value) interesMensual ?: 0.0 else 0.0,
            cuotas = cuotas,
            cuotasSemanal = cuotasSemanal ?: 0,
            frecuencias = frecuencias
        )
        Toast.makeText(context, "Configuración guardada", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(
            context,
            e.message ?: "No se pudo guardar la configuración",
            Toast.LENGTH_LONG
        ).show()
    }
}
