// Stand-in for the fused location provider of Google Play services (play-services-location is not
// in the build): only the members the app calls, answering from Android's own LocationManager,
// with the real Tasks of play-services-tasks. Under Robolectric a test feeds positions through
// ShadowLocationManager.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext ?: context)
}

class FusedLocationProviderClient(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The most recent position any provider knows, or null. Throws SecurityException without permission. */
    val lastLocation: Task<Location>
        get() {
            checkPermission()
            val best = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            return TaskCompletionSource<Location>().apply { setResult(best) }.task
        }

    /** One fresh fix from GPS for high accuracy (else the network); null when no provider is on. */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> {
        checkPermission()
        val source = TaskCompletionSource<Location>()
        val enabled = manager.getProviders(true)
        val order = if (priority == Priority.PRIORITY_HIGH_ACCURACY) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        val provider = order.firstOrNull { it in enabled } ?: return source.apply { setResult(null) }.task
        val signal = CancellationSignal()
        token?.onCanceledRequested { signal.cancel() }
        LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) { source.trySetResult(it) }
        return source.task
    }

    private fun checkPermission() {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) throw SecurityException("Location permission not granted")
    }
}
