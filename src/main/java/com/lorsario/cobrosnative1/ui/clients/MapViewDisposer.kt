package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.google.android.gms.maps.MapView

/**
 * Quita el observador del ciclo de vida y destruye el MapView al salir de la composición.
 */
class MapViewDisposer(
    private val lifecycle: Lifecycle,
    private val lifecycleObserver: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before onDestroy, so it receives no more lifecycle events once
        // the MapView is destroyed.
        lifecycle.removeObserver(lifecycleObserver)
        mapView.onDestroy()
    }
}
