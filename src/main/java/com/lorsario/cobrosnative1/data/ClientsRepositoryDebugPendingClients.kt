/*
 * Sends one debug event as a JSON POST over HttpURLConnection and ignores any failure during
 * serialization or sending. The constructor takes the event fields, and run builds the payload,
 * writes it and closes the connection.
 */
package com.lorsario.cobrosnative1.data

import java.net.HttpURLConnection
import java.net.URL

/** Envía un evento de depuración por POST; cualquier error se ignora. */
private class ClientsRepositoryDebugPendingClients(

    private val repository: ClientsRepository,

    private val hypothesisId: String,

    private val location: String,

    private val msg: String,

    private val data: Map<String, Any?>

) {

    fun run() {

        val endpoint = "http://192.168.1.5:7777/event"

        // The payload holds fixed session and run tags, the constructor's values, msg with a
        // [DEBUG] prefix, and the send time in epoch milliseconds.
        val payload = mapOf(

            "sessionId" to "pending-clients-missing",

            "runId" to "pre-fix",

            "hypothesisId" to hypothesisId,

            "location" to location,

            "msg" to "[DEBUG] $msg",

            "data" to data,

            "ts" to System.currentTimeMillis()

        )

        try {

            // Uses the repository's own Gson, so the nested data map is converted with its
            // settings.
            val json = repository.gson.toJson(payload)

            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {

                requestMethod = "POST"

                doOutput = true

                // Connect and read timeouts of 1.5 seconds limit how long run blocks when the
                // endpoint cannot be reached.
                connectTimeout = 1500

                readTimeout = 1500

                setRequestProperty("Content-Type", "application/json")

            }

            try {

                connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }

                // Asking for the input stream makes HttpURLConnection finish the exchange. A
                // failure here is caught on its own so that disconnect still runs.
                try { connection.inputStream.close() } catch (_: Exception) {}

                connection.disconnect()

            } catch (_: Exception) {}

        } catch (_: Exception) {}

    }

}
