package com.lorsario.cobrosnative1.data

import android.content.Context
import android.location.LocationManager

/**
 * The collector's last known position, refreshed by update(context). Payments and visits that come
 * without coordinates are sent with this one.
 */
object LocationHolder {
    @Volatile var lat: Double? = null
        private set
    @Volatile var lng: Double? = null
        private set

    fun update(context: Context) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // The newest fix of any enabled provider; without the permission nothing changes.
        val best = try {
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (_: SecurityException) { null } ?: return
        lat = best.latitude
        lng = best.longitude
    }
}
