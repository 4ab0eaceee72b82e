package com.briretia.core.network

import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.data.ResponseMeta
import com.briretia.core.network.exception.AtomeHttpException
import java.lang.reflect.Type
import java.net.CookieManager
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services of the app's API on one OkHttp client. [baseUrl] comes from the
 * app's host setting and ends with "/"; the services' relative paths ("api/...") resolve under it.
 * The client keeps the cookies the backend sets, so a signed-in session goes with every call.
 */
class ApiFactory(private val baseUrl: String) {
    private val cookies = CookieManager()

    private val client: OkHttpClient by lazy { OkHttpClient.Builder().cookieJar(JavaNetCookieJar(cookies)).build() }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(BusinessErrorConverterFactory(GsonConverterFactory.create()))
            .build()
    }

    private val services = HashMap<Class<*>, Any>()

    /** The HTTP client of every service, with the session's cookies. */
    fun getApiClient(): OkHttpClient = client

    /** Forgets the cookies the backend set, the session's among them. */
    fun clearCookies() {
        cookies.cookieStore.removeAll()
    }

    /** One instance per service interface, created on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T = synchronized(services) {
        services.getOrPut(service) { retrofit.create(service) as Any } as T
    }

    /**
     * Reads bodies with Gson; an [ApiResponse] whose code is not SUCCESS is thrown as an
     * [AtomeHttpException], so the request's resource flow hands it to emitError.
     */
    private class BusinessErrorConverterFactory(private val gson: GsonConverterFactory) : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit,
        ): Converter<ResponseBody, *>? {
            val delegate = gson.responseBodyConverter(type, annotations, retrofit) ?: return null
            return Converter<ResponseBody, Any?> { body ->
                delegate.convert(body).also {
                    if (it is ApiResponse<*> && it.code != ApiResponse.SUCCESS) {
                        throw AtomeHttpException(ResponseMeta(it.code, it.message, it.extra))
                    }
                }
            }
        }

        override fun requestBodyConverter(
            type: Type,
            parameterAnnotations: Array<out Annotation>,
            methodAnnotations: Array<out Annotation>,
            retrofit: Retrofit,
        ) = gson.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)
    }
}
