package com.lorsario.cobrosnative1.ui.clients

import android.content.Context
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * One fix of the collector's position, balanced accuracy; (null, null) when there is none, or
 * when no location permission is held.
 */
fun getCurrentLocation(context: Context, onResult: (lat: Double?, lng: Double?) -> Unit) {
    try {
        LocationServices.getFusedLocationProviderClient(context)
            .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
            .addOnSuccessListener { location -> onResult(location?.latitude, location?.longitude) }
            .addOnFailureListener { onResult(null, null) }
    } catch (e: SecurityException) {
        onResult(null, null)
    }
}
