package com.briretia.paylater

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Runs the backend stand-in (stubs/server/server.py) on a free port of 127.0.0.1 and points the
 * app's host setting (the paylater.baseUrl property) at it.
 */
class BackendStandIn : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/server/server.py", "--port", "0")
        .directory(File(System.getProperty("user.dir")))
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()

    val baseUrl = "http://127.0.0.1:${process.inputStream.bufferedReader().readLine().trim()}/"

    init {
        System.setProperty("paylater.baseUrl", baseUrl)
    }

    /** What the server has received so far. */
    fun state() = JSONObject(URL(baseUrl + "__stub/state").readText())

    /** Posts [json] to the stand-in's [path] (its admin entries: seeding an account, publishing a package); returns the HTTP status. */
    fun post(path: String, json: String): Int {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        return connection.responseCode
    }

    /** Seeds an account through POST /__stub/users ([user] holds phoneNumber and its settings). */
    fun seedUser(user: JSONObject) {
        check(post("__stub/users", user.toString()) == 200)
    }

    override fun close() {
        System.clearProperty("paylater.baseUrl")
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
