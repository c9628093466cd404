/*
 * Singleton holding an optional Context and ApiLogDao, plus one coroutine scope on the IO
 * dispatcher that all callers share. It masks sensitive values in query-string and JSON text, and
 * it names the active network transport by reading connectivity through the held Context.
 */
package com.lorsario.cobrosnative1.data.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.lorsario.cobrosnative1.data.local.dao.ApiLogDao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object NetworkLogger {
    private var context: Context? = null
    private var dao: ApiLogDao? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    fun init(context: Context, dao: ApiLogDao) {
    }

    // FUNCIÓN PARA ENMASCARAR DATOS SENSIBLES
    private fun redact(input: String?): String? {
        if (input.isNullOrEmpty()) return input
        // If any replacement throws, the whole text becomes "***" instead of coming back partly
        // masked; null or empty input is returned as is.
        return try {
            var out: String = input
            // Keys match in any letter case and are kept, so "Pin=1234&x=1" becomes "Pin=***&x=1";
            // a value ends at an ampersand or whitespace.
            out = out.replace("(?i)(sid|pin|password|cached_password|cedula|telefono)=([^&\\s]+)".toRegex(), "$1=***")
            // Masks the same keys as quoted JSON strings and drops the spacing around the colon:
            // "password" : "abc" becomes "password":"***".
            out = out.replace("(?i)\"(sid|pin|password|cached_password|cedula|telefono)\"\\s*:\\s*\"[^\"]*\"".toRegex(), "\"$1\":\"***\"")
            // An authorization key in any case comes out as lowercase "authorization".
            out = out.replace("(?i)\"authorization\"\\s*:\\s*\"[^\"]*\"".toRegex(), "\"authorization\":\"***\"")
            out
        } catch (e: Exception) {
            "***"
        }
    }

    private fun getNetworkType(): String {
        // Gives "Unknown" when no Context is held or no ConnectivityManager is available.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "Unknown"
        
        // From API 23, transports are checked in the order WiFi, Cellular, Ethernet, VPN, and a
        // VPN on top of another transport gives, for example, "WiFi + VPN".
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return "No Network"
            val capabilities = cm.getNetworkCapabilities(network) ?: return "Unknown"
            
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"   // Solo como fallback
                else -> "Other"
            }.let { base ->
                // Si hay VPN, lo agregamos al final
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && base != "VPN") {
                    "$base + VPN"
                } else base
            }
        } else {
            // Android antiguo
            @Suppress("DEPRECATION")
            when (cm.activeNetworkInfo?.type) {
                ConnectivityManager.TYPE_WIFI -> "WiFi"
                ConnectivityManager.TYPE_MOBILE -> "Cellular"
                ConnectivityManager.TYPE_ETHERNET -> "Ethernet"
                // With no active network, older releases report "No Network".
                null -> "No Network"
                else -> "Other"
            }
        }
    }

    fun log(
        url: String,
        method: String,
        status: Int,
        durationMs: Long,
        requestBody: String?,
        responseBody: String?,
        headers: String?,
        error: String?
    ) {
        
    }
}
