/*
 * Sends one version check as a JSON POST and turns the answer into a map of mode key to
 * OfflineData. A non-2xx status or a failing code raises IOException, and a body that is not a
 * JSON object raises JSONException. The connection is opened, written, read and disconnected
 * within one call, so nothing is kept between calls.
 */
package com.briretia.offlinepackage.request

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain HTTP check: POSTs {"modes": [...]} as JSON to [Request.url] and reads the answer's
 * "data" object (the app's envelope {"code", "message", "data"}) as mode key → [OfflineData].
 */
open class DefaultRemoteHandler : RemoteHandler {

    @Throws(IOException::class, JSONException::class)
    override fun requestRemote(request: Request): Response<*> {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // E.g. modes ["web", "kyc"] give {"modes":["web","kyc"]}. The body must be written
            // before responseCode is asked for, because HttpURLConnection accepts no more output
            // once the response is read.
            val body = JSONObject().put("modes", JSONArray(request.modes)).toString()
            connection.outputStream.use { it.write(body.toByteArray()) }
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("offline check answered HTTP $status")
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val envelope = JSONObject(text)
            val code = envelope.optString("code")
            // A missing or empty code counts as success; only a non-empty code other than SUCCESS
            // fails.
            if (code.isNotEmpty() && code != "SUCCESS") {
                throw IOException("offline check failed: $code ${envelope.optString("message")}")
            }
            val data = envelope.optJSONObject("data") ?: return Response(emptyMap<String, OfflineData>())
            val gson = Gson()
            val result = LinkedHashMap<String, OfflineData>()
            for (key in data.keys()) {
                // Keys whose value is not a JSON object are skipped, so one odd entry does not
                // fail the rest.
                val entry = data.optJSONObject(key) ?: continue
                result[key] = gson.fromJson(entry.toString(), OfflineData::class.java)
            }
            return Response(result)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 15_000
    }
}
