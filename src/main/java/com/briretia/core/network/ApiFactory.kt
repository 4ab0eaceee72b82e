package com.briretia.core.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services of the app's API on one OkHttp client. [baseUrl] comes from the
 * app's host setting and ends with "/"; the services' relative paths ("api/...") resolve under it.
 */
class ApiFactory(private val baseUrl: String) {
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private val services = HashMap<Class<*>, Any>()

    /** One instance per service interface, created on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T = synchronized(services) {
        services.getOrPut(service) { retrofit.create(service) as Any } as T
    }
}
