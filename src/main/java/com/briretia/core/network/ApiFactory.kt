package com.briretia.core.network

import com.blankj.utilcode.util.Utils
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Minimal stand-in until the real factory lands: Retrofit services on the base URL from the
 * "paylater.baseUrl" system property, else the app's base_url string.
 */
class ApiFactory {
    private val retrofit: Retrofit by lazy {
        val app = Utils.getApp()
        val configured = System.getProperty("paylater.baseUrl")?.takeIf { it.isNotBlank() }
            ?: app.resources.getIdentifier("base_url", "string", app.packageName)
                .takeIf { it != 0 }?.let { app.getString(it) }
            ?: error("no base URL: set paylater.baseUrl")
        Retrofit.Builder()
            .baseUrl(if (configured.endsWith("/")) configured else "$configured/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun <T> create(service: Class<T>): T = retrofit.create(service)
}
