/*
 * Builds the home tab. Clients with usable coordinates are filtered by the chosen map filter and
 * drawn as markers on a MapView, and a route chooser card sits over the bottom of the map until
 * detail mode is on or the card is dismissed. The map keeps its camera in step with the caller:
 * resting positions are reported through onMapPositionChange, changes to the initial* parameters
 * move the camera, and a gesture turns following off. While following is on, a loop recentres the
 * map on LocationHolder every five seconds.
 */
package com.lorsario.cobrosnative1.ui.home

import android.annotation.SuppressLint
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.lorsario.cobrosnative1.data.LocationHolder
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.ui.clients.FilterSegmentedRow
import com.lorsario.cobrosnative1.ui.clients.MapClientFilter
import com.lorsario.cobrosnative1.ui.clients.MapViewDisposer
import kotlinx.coroutines.delay

private val C_MINT_600 = Color(0xFF10B981)

/**
 * The HOME tab: the clients map under its filter row and, until a way is chosen, the route
 * chooser: the route map (the map's DETAIL mode), the route's client list (the route-order screen),
 * or the route map centred on the collector to see the nearest clients.
 */
@Composable
fun HomeScreen(
    clients: List<ClienteDto>,
    attendedToday: Set<Int>,
    isDetailVisible: Boolean,
    onMapPanelBack: () -> Unit,
    onShowList: () -> Unit,
    clientFilter: MapClientFilter,
    onFilterChange: (MapClientFilter) -> Unit,
    refreshCount: Int,
    isMapFollowing: Boolean,
    onMapFollowOff: () -> Unit,
    onMapPositionChange: (Double, Double, Float, Float) -> Unit,
    initialLat: Double?,
    initialLng: Double?,
    initialZoom: Float?,
    initialBearing: Float?,
    originLat: Double?,
    originLng: Double?,
    routeClient: ClienteDto?,
    onClientSelected: (ClienteDto) -> Unit,
) {
    // Plain remember, so a dismissed chooser shows again when HomeScreen leaves and re-enters
    // composition or the activity is recreated.
    var chooserDismissed by remember { mutableStateOf(false) }
    // Set on a marker tap and shared with the filter row.
    val selectedMapClient = remember { mutableStateOf<ClienteDto?>(null) }
    // Clients missing either coordinate, or at exactly 0.0, 0.0, are never drawn, which lets
    // ClientsMap use !! on lat and lng. PENDIENTES_HOY keeps a client only if they have an active
    // loan, have not paid today and are not in attendedToday; an unpaid client whose id is in
    // attendedToday is hidden.
    val shown = clients.filter { c ->
        c.lat != null && c.lng != null && !(c.lat == 0.0 && c.lng == 0.0) && when (clientFilter) {
            MapClientFilter.TODOS -> true
            MapClientFilter.CON_PRESTAMO_ACTIVO -> c.has_active_loan
            MapClientFilter.PENDIENTES_HOY -> c.has_active_loan && !c.ha_pagado_hoy && !attendedToday.contains(c.id)
        }
    }
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            FilterSegmentedRow(clientFilter, onFilterChange, selectedMapClient)()
            ClientsMap(
                clients = shown,
                refreshCount = refreshCount,
                isMapFollowing = isMapFollowing,
                onMapFollowOff = onMapFollowOff,
                onMapPositionChange = onMapPositionChange,
                initialLat = initialLat,
                initialLng = initialLng,
                initialZoom = initialZoom,
                initialBearing = initialBearing,
                originLat = originLat,
                originLng = originLng,
                routeClient = routeClient,
                onMarkerClick = { selectedMapClient.value = it; onClientSelected(it) },
                modifier = Modifier.weight(1f),
            )
        }
        // Both conditions must hold, so once Cancelar sets chooserDismissed the card stays hidden
        // even after detail mode is left again.
        if (!isDetailVisible && !chooserDismissed) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = Color.White.copy(alpha = 0.95f),
                border = BorderStroke(0.6.dp, Color(0xFFE2E8F0)),
                shadowElevation = 12.dp,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("¿Cómo quieres recorrer tu ruta?", color = Color(0xFF0B1220), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    val mint = ButtonDefaults.buttonColors(containerColor = C_MINT_600)
                    Button(onClick = onMapPanelBack, colors = mint, modifier = Modifier.fillMaxWidth()) { VerMapaRutaLabel.run { invoke() } }
                    Button(onClick = onShowList, colors = mint, modifier = Modifier.fillMaxWidth()) { VerListaLabel.run { invoke() } }
                    // Calls onMapPanelBack first, then reports the collector's position at zoom 16
                    // and bearing 0 as the new map position. With no known location, only the
                    // first call happens.
                    Button(
                        onClick = {
                            onMapPanelBack()
                            val lat = LocationHolder.lat
                            val lng = LocationHolder.lng
                            if (lat != null && lng != null) onMapPositionChange(lat, lng, 16f, 0f)
                        },
                        colors = mint,
                        modifier = Modifier.fillMaxWidth()
                    ) { VerMasCercanosLabel.run { invoke() } }
                    OutlinedButton(onClick = { chooserDismissed = true }, modifier = Modifier.fillMaxWidth()) { CancelarLabel.run { invoke() } }
                }
            }
        }
    }
}

/**
 * A play-services-maps MapView: a marker per client (green paid today, red owing, blue without a
 * loan), a tap on one selects that client; the camera follows the map parameters and, while
 * following, the collector; a line joins the route origin and routeClient.
 */
@SuppressLint("MissingPermission")
@Composable
private fun ClientsMap(
    clients: List<ClienteDto>,
    refreshCount: Int,
    isMapFollowing: Boolean,
    onMapFollowOff: () -> Unit,
    onMapPositionChange: (Double, Double, Float, Float) -> Unit,
    initialLat: Double?,
    initialLng: Double?,
    initialZoom: Float?,
    initialBearing: Float?,
    originLat: Double?,
    originLng: Double?,
    routeClient: ClienteDto?,
    onMarkerClick: (ClienteDto) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Created once per composition and given onCreate(null) at once with no saved state, because
    // the observer below forwards only start, resume, pause and stop.
    val mapView = remember { MapView(context).apply { onCreate(null) } }
    // Null until getMapAsync delivers the map; every effect keyed on it returns early until then
    // and runs again once it is set.
    var map by remember { mutableStateOf<GoogleMap?>(null) }
    // The map listeners are installed once inside getMapAsync, so they go through these updated
    // states to reach the newest callbacks.
    val markerClick by rememberUpdatedState(onMarkerClick)
    val followOff by rememberUpdatedState(onMapFollowOff)
    val positionChange by rememberUpdatedState(onMapPositionChange)

    // Create and destroy events fall into the else branch and are not forwarded to the MapView.
    DisposableEffect(lifecycle, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        // The disposer is this effect's result, built from the lifecycle, the observer and the
        // view, and it runs when the effect leaves composition or its keys change.
        MapViewDisposer(lifecycle, observer, mapView)
    }
    LaunchedEffect(mapView) {
        mapView.getMapAsync { m ->
            m.isMyLocationEnabled = true
            // The marker's tag carries its client. Returning true marks the click as handled, so
            // the map skips its default info window and camera move.
            m.setOnMarkerClickListener { marker -> (marker.tag as? ClienteDto)?.let { markerClick(it) }; true }
            // Only gesture-started moves end following, so the follow loop's own animateCamera
            // calls and other programmatic moves leave it on.
            m.setOnCameraMoveStartedListener { reason -> if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) followOff() }
            // Reports each resting camera position, so the caller can pass it back through the
            // initial* parameters.
            m.setOnCameraIdleListener {
                val p = m.cameraPosition
                positionChange(p.target.latitude, p.target.longitude, p.zoom, p.bearing)
            }
            map = m
        }
    }
    // Any change to the map, clients, refresh count, route client or origin clears the map and
    // redraws every marker and the route line from scratch.
    LaunchedEffect(map, clients, refreshCount, routeClient, originLat, originLng) {
        val m = map ?: return@LaunchedEffect
        m.clear()
        clients.forEach { c ->
            val hue = when {
                c.ha_pagado_hoy -> BitmapDescriptorFactory.HUE_GREEN
                c.has_active_loan -> BitmapDescriptorFactory.HUE_RED
                else -> BitmapDescriptorFactory.HUE_AZURE
            }
            m.addMarker(
                MarkerOptions().position(LatLng(c.lat!!, c.lng!!)).title("${c.nombre} ${c.apellido}")
                    .icon(BitmapDescriptorFactory.defaultMarker(hue))
            )?.tag = c
        }
        val to = routeClient
        // Drawn only when the origin and both of routeClient's coordinates are set; it is a
        // straight two-point segment 10 px wide.
        if (originLat != null && originLng != null && to?.lat != null && to.lng != null) {
            m.addPolyline(PolylineOptions().add(LatLng(originLat, originLng), LatLng(to.lat, to.lng)).color(0xFF10B981.toInt()).width(10f))
        }
    }
    LaunchedEffect(map, initialLat, initialLng, initialZoom, initialBearing) {
        val m = map ?: return@LaunchedEffect
        // Each coordinate falls back from the passed value to the collector's location and then to
        // the first client. If none is available, the camera stays where it is.
        val lat = initialLat ?: LocationHolder.lat ?: clients.firstOrNull()?.lat ?: return@LaunchedEffect
        val lng = initialLng ?: LocationHolder.lng ?: clients.firstOrNull()?.lng ?: return@LaunchedEffect
        val target = CameraPosition(LatLng(lat, lng), initialZoom ?: 14f, 0f, initialBearing ?: 0f)
        // Comparing with the current camera skips the move when the reported position comes back
        // unchanged. Tilt is always set to 0.
        if (m.cameraPosition != target) m.moveCamera(CameraUpdateFactory.newCameraPosition(target))
    }
    // isMapFollowing is captured for this run, so the loop ends only when a key change cancels the
    // effect. While running, it recentres every 5 s and skips turns with no known location.
    LaunchedEffect(map, isMapFollowing) {
        val m = map ?: return@LaunchedEffect
        while (isMapFollowing) {
            val lat = LocationHolder.lat
            val lng = LocationHolder.lng
            if (lat != null && lng != null) m.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
            delay(5_000)
        }
    }
    AndroidView(factory = { mapView }, modifier = modifier.fillMaxWidth())
}
